package com.tordarel.gui.editors.transform.model;

/**
 * This serializer of input fields returns an unqualified field name.
 * 
 * A parent serializer is used for other stuff.
 */

public class InputFieldSerializer extends ElementSerializer {
	
	/**
	 * Handles everything except input fields, so it must not be null.
	 */
	private ElementSerializer parentSerializer;
	
	public InputFieldSerializer(ElementSerializer parentSerializer) {
		this.parentSerializer = parentSerializer;
	}

	@Override
	public String serializeField(FieldTE field) {
		// Input fields are written as bare names. Every other element is serialized by the parent.
		if (field.isInputField()) {
			return field.getName();
		} else {
			return parentSerializer.serializeField(field);
		}
	}

	@Override
	public String serializePort(PortTE port) {
		return parentSerializer.serializePort(port);
	}
	
	@Override
	public String serializeTransform(TransformTE transform) {
		return parentSerializer.serializeTransform(transform);
	}
}
