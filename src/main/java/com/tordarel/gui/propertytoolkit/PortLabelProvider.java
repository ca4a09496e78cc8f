/*
 * Labels port values for the property sheet; any other value falls back to the inherited text.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

/**
 * Label of a port value: "Port name (descriptor label)"; no port gives the empty label.
 */
public class PortLabelProvider extends PropertyLabelProvider {

	public PortLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
		super(modelElement, propertyDescriptor);
	}

	@Override
	public String getText(Object element) {
		// Null is sent to getLabel too, so an unset port shows the empty label rather than the
		// descriptor's default value.
		return element == null || element instanceof Port ? getLabel((Port) element) : super.getText(element);
	}

	public static String getLabel(Port port) {
		if (port == null) {
			return "";
		}
		String label = port.getPortDescriptor() != null ? port.getPortDescriptor().getLabel() : null;
		// For example, a port named 0 whose descriptor label is Data shows as "Port 0 (Data)"; a
		// missing or empty label leaves just "Port 0".
		return "Port " + port.getName() + (label == null || label.isEmpty() ? "" : " (" + label + ")");
	}

}
