/*
 * Turns field, port and transform elements into strings. convert checks the runtime type of its
 * argument and passes it to one of three abstract methods, which subclasses implement.
 */
package com.tordarel.gui.editors.transform.model;

/**
 * An abstract basic serializer of transformation elements {@link PortTE}, {@link FieldTE},
 * {@link TransformTE}.
 */

public abstract class ElementSerializer implements StringConverter2 {
	
	public String convert(Object element) {
		if (element instanceof FieldTE) {
			return serializeField((FieldTE) element);
		} else if (element instanceof PortTE) {
			return serializePort((PortTE) element);
		} else if (element instanceof TransformTE) {
			return serializeTransform((TransformTE) element);
		} else {
			// Any other object, null included, gives null rather than an exception.
			return null;
		}
	}
	
	public abstract String serializeField(FieldTE field);
	
	public abstract String serializePort(PortTE port);
	
	public abstract String serializeTransform(TransformTE field);
}
