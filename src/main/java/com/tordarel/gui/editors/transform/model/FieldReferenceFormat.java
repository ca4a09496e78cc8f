package com.tordarel.gui.editors.transform.model;

/**
 * Format returning references to fields in the <code>${in.port.field}</code> / <code>${out.port.field}</code> notation.
 * 
 * 
 */
public class FieldReferenceFormat extends ElementSerializer {

	@Override
	public java.lang.String serializeField(FieldTE field) {
		// The port's toString fills the middle part, e.g. "${in.0.name}" when that string is "0".
		if (field.isInputField()) {
			return "${in." + field.getParentPort().toString() + "." + field.getName() + "}";
		} else {
			return "${out." + field.getParentPort().toString() + "." + field.getName() + "}";
		}
	}

	@Override
	public java.lang.String serializePort(PortTE port) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public java.lang.String serializeTransform(TransformTE transform) {
		throw new UnsupportedOperationException("Not implemented");
	}

}
