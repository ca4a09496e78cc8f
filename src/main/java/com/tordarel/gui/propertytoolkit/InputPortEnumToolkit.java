/*
 * Offers the input ports of the edited component as the choices of an enumeration property.
 * loadItems builds the item list from port names wrapped in ExString. The label provider maps such
 * an ExString back to its Port, so the shared PortLabelProvider can render it.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.ILabelProvider;

public class InputPortEnumToolkit extends UIEnumPropertyToolkit {

	@Override
	public ILabelProvider getLabelProvider() {
		// The provider is created once and stored in the inherited field, and later calls reuse
		// it.
		if (labelProvider == null) {
			labelProvider = new PortLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor()) {

				@Override
				public String getText(Object element) {
					// A null item, the nullable entry, skips the lookup and is rendered by the
					// superclass with a null port. A name with no matching port is shown as the
					// raw string.
					String portName = (element != null) ? ((ExString)element).toString() : null;
					Port port = null;
					if (portName != null) {
						ETLComponent component = (ETLComponent)InputPortEnumToolkit.this.getEditableValue();
						port = component.getInputPort(portName);
						if (port == null) {
							return element.toString();
						}
					}
					return super.getText(port);
				}
			};
		}
		return labelProvider;
	}

	@Override
	protected Object[] loadItems() {
		PropertyDescriptor pdesc = getPropertyDescriptor();
		ETLComponent component = (ETLComponent) getEditableValue();
		// Without a graph, a nullable property gets a one-element array holding null; otherwise
		// the array is empty.
		if (component.getGraph() == null) {
			return new Object[pdesc.isNullable() ? 1 : 0];
		}
		ArrayList<ExString> ret = new ArrayList<ExString>();
		if (pdesc.isNullable()) {
			ret.add(null);
		}
		for (Iterator it = component.inputPorts(); it.hasNext();) {
			Port port = (Port)it.next();
			ret.add(new ExString(port.getName()));
		}
		return ret.toArray();
	}
}
