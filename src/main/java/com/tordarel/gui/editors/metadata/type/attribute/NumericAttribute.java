/*
 * A format attribute edited with the NUMERIC cell editor; everything else comes from
 * FormatAttribute.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class NumericAttribute extends FormatAttribute {

    @Override
    public AttributeType getType() {
        return TypeCellEditors.NUMERIC;
    }

}
