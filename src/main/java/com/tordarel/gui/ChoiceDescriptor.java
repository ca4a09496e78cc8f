package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;

import org.aldetec.component.tree.writer.model.design.MappingProperty;

public class ChoiceDescriptor extends MappingPropertyDescriptor {

	private String[] templates;

	public ChoiceDescriptor(MappingProperty mappingProperty, String displayName, String[] templates) {
		// The TEXT type set by the superclass is ignored, because getType is overridden below.
		super(mappingProperty, displayName);
		this.templates = templates;
	}

	@Override
	public AttributeType getType() {
		// Builds a new template type on every call from the given templates.
		return new StringTemplateType(templates);
	}

}
