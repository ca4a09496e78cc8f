/*
 * Reuses DefaultValueAttribute unchanged except for the editor, which is swapped for the boolean
 * choice editor.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeEditorType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class SimpleAttribute extends DefaultValueAttribute {

    @Override
    public AttributeEditorType getType() {
        return TypeCellEditors.BOOLEAN;
    }

}
