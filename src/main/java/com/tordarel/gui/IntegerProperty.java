/*
 * Property descriptor for a mapping property that passes its id and display name unchanged to the
 * base descriptor and overrides only the attribute type it reports.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

import org.aldetec.component.tree.writer.model.design.MappingProperty;

public class IntegerProperty extends MappingPropertyDescriptor {

	public IntegerProperty(MappingProperty id, String displayName) {
		super(id, displayName);
	}

	@Override
	public AttributeType getType() {
		return TypeCellEditors.BOOLEAN;
	}


}
