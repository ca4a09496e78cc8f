/*
 * Defines the basic "description" attribute, shown as "Description" and edited with the
 * DESCRIPTION cell editor; validation, default value and visibility come from BaseAttribute.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class DescriptionAttribute extends BaseAttribute {

    private static final String NAME = "description";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDisplayName() {
        return "Description";
    }

    @Override
    public AttributeType getType() {
        return TypeCellEditors.DESCRIPTION;
    }
}
