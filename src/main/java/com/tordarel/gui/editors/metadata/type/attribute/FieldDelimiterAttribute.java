/*
 * Defines the "fieldDelimiter" attribute, which MixedType adds to records; it is displayed as
 * "Default delimiter" and edited with the DELIMITER cell editor.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class FieldDelimiterAttribute extends BaseAttribute {

    public static final String NAME = "fieldDelimiter";
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getDisplayName() {
        return "Default delimiter";
    }
    
    @Override
    public AttributeType getType() {
        return TypeCellEditors.DELIMITER;
    }
    
}
