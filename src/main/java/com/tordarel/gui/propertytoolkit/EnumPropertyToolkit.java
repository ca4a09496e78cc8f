/*
 * Offers a drop-down of the component's output port names. loadItems gives one ExString per output
 * port, preceded by a null entry when the property is nullable. The label provider shows each
 * entry through PortLabelProvider, using the Port that matches the name.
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

/**
 * Drop down property for list of values
 */
public class EnumPropertyToolkit extends UIEnumPropertyToolkit {

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			// A null entry passes a null port to the parent provider. A name with no matching
			// output port is shown as its raw string.
			labelProvider = new PortLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor()) {
				@Override
				public String getText(Object element) {
					// get port identification
					String portName = (element != null) ? ((ExString)element).toString() : null;
					Port port = null;
					if (portName != null) {
						ETLComponent component = (ETLComponent) EnumPropertyToolkit.this.getEditableValue();
						port = component.getOutputPort(portName);
						if (port == null)
							return element.toString();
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
		ETLComponent  component = (ETLComponent) getEditableValue();
		// With no graph, the method returns an array of length 1 for a nullable property and 0
		// otherwise. That single slot holds null, which stands for the "no value" entry.
		if (component.getGraph() == null) return new Object[pdesc.isNullable() ? 1:0];
		ArrayList<ExString> ret = new ArrayList<ExString>();
		
		if (pdesc.isNullable()) {
			// The null entry goes in first, so the "no value" choice heads the list.
			ret.add(null);
		}
		for (Iterator<?> it = component.outputPorts(); it.hasNext();) {
			Port port = (Port) it.next();
			ret.add(new ExString(port.getName()));
		}

		return ret.toArray();
		
	}
}
