/*
 * Names the field type "numeric"; everything else comes from its superclass.
 */
package com.tordarel.gui.editors.metadata.type;

public class NumericType extends AbstractNumericType {

    public static final String NAME = "numeric";

    @Override
    public String getName() {
        return NAME;
    }
}
