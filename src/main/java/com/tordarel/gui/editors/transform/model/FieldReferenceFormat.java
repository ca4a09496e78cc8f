/*
 * Renders mapping-model fields, ports and transforms as text in the ${in.port.field} /
 * ${out.port.field} notation, taking the port part from the port's toString. serializeTransform
 * builds an assignment whose left side is the inherited convert applied to the output port
 * (wildcard) or output field.
 */
package com.tordarel.gui.editors.transform.model;

/**
 * Format returning references to fields in the <code>${in.port.field}</code> / <code>${out.port.field}</code> notation.
 * 
 * 
 */
public class FieldReferenceFormat extends ElementSerializer {

	@Override
	public java.lang.String serializeField(FieldTE field) {
		if (field.isInputField()) {
			return "${in." + field.getParentPort().toString() + "." + field.getName() + "}";
		} else {
			return "${out." + field.getParentPort().toString() + "." + field.getName() + "}";
		}
	}

	@Override
	public java.lang.String serializePort(PortTE port) {
		return "${" + (port.isInput() ? "in." : "out.") + port.toString() + ".*}";
	}

	@Override
	public java.lang.String serializeTransform(TransformTE transform) {
		java.lang.Object output = transform.isWildcard() ? transform.getOutputPort() : transform.getOutputField();
		// Null is returned only when there is neither a target nor expression text; a target with
		// an empty model still gives "X = ;".
		if (output == null && transform.getModel().length() == 0) {
			return null;
		}
		return (output != null ? convert(output) : "") + " = " + transform.getModel() + ";";
	}

}
