/*
 * Describes a MappingProperty as an editable attribute. Its name comes from the property, its
 * label from the given display name, and its editor type from the type passed in, or TEXT when the
 * two-argument constructor is used.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.BaseAttribute;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

import org.aldetec.component.tree.writer.model.design.MappingProperty;

public class MappingPropertyDescriptor extends BaseAttribute {

	private MappingProperty mappingProperty;
	private String displayName;
	private AttributeType attributeType;
	
	public MappingPropertyDescriptor(MappingProperty mappingProperty, String displayName) {
		// Without an explicit type the property is edited as text.
		this(mappingProperty, displayName, TypeCellEditors.TEXT);
	}

	public MappingPropertyDescriptor(MappingProperty mappingProperty, String displayName, AttributeType type) {
		this.mappingProperty = mappingProperty;
		this.displayName = displayName;
		this.attributeType = type;
	}

	@Override
	public String getName() {
		// Read from the property on every call, not stored in this object.
		return mappingProperty.getName();
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	public MappingProperty getMappingProperty() {
		return mappingProperty;
	}

	@Override
	public AttributeType getType() {
		return attributeType ;
	}

}
