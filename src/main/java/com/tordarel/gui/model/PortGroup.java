/*
 * Owns the ports built from one port descriptor of an ETLComponent. A named descriptor yields one
 * fixed port. A numbered descriptor yields a multiport that starts with its minimum cardinality
 * and then grows or shrinks as connectors attach and detach. A listener on every port reacts to
 * "connector" changes, and renumbering keeps each port named by the descriptor's name for its
 * index. Subclasses react through the onPortAdded, onPortRemoved and onConnectorChanged hooks,
 * which are empty here.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.descriptors.NamedPortDescriptor;
import com.tordarel.gui.model.descriptors.NumberedPortDescriptor;
import com.tordarel.gui.model.descriptors.PortDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;

public class PortGroup implements Serializable {

	private final PortDescriptor descriptor;
	private final ETLComponent component;
	private final ArrayList<Port> ports = new ArrayList<>();
	private final PortChangeListener portListener;
	private final boolean multiport;

	public PortGroup(PortDescriptor portDescriptor, ETLComponent component) {
		this.descriptor = portDescriptor;
		this.component = component;
		if (portDescriptor instanceof NamedPortDescriptor) {
			// The single port takes the descriptor's fixed name.
			Port port = new Port(((NamedPortDescriptor) portDescriptor).getName(), this);
			portListener = new PortChangeListener();
			port.addPropertyChangeListener(portListener);
			multiport = false;
			ports.add(port);
		}
		else if (portDescriptor instanceof NumberedPortDescriptor) {
			NumberedPortDescriptor mpdesc = (NumberedPortDescriptor) portDescriptor;
			portListener = new MultiportChangeListener();
			multiport = true;
			// With a minimum cardinality of 2, ports named for index 0 and index 1 are created.
			for (int i = 0; i < mpdesc.getMinCardinality(); ++i) {
				Port port = new Port(((NumberedPortDescriptor) portDescriptor).getNameForIndex(i), this);
				port.addPropertyChangeListener(portListener);
				ports.add(port);
			}
		}
		else {
			// Any other descriptor kind fails the assertion. The final fields are still assigned
			// because Java requires every final field to be definitely assigned.
			Assert.fail();
			portListener = null;
			multiport = false;
		}
	}

	public PortDescriptor getPortDescriptor() {
		return descriptor;
	}

	public ETLComponent getComponent() {
		return component;
	}

	public int getPortsCount() {
		return ports.size();
	}

	public Port getPort(int idx) {
		return ports.get(idx);
	}

	public boolean isMultiport() {
		return multiport;
	}

	protected void onPortAdded(Port port, Connector conn) {
	}

	protected void onPortRemoved(Port port, Connector conn) {
	}

	protected void onConnectorChanged(Port port, Connector conn) {
	}

	private class PortChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String pname = evt.getPropertyName();
			// Only changes to the "connector" property are handled; all other property events are
			// ignored.
			if (pname.equals("connector")) {
				onConnectorChange((Port) evt.getSource(),(Connector) evt.getOldValue(), (Connector) evt.getNewValue());
			}
		}

		protected void onConnectorChange(Port port, Connector oldConn, Connector newConn) {
			// The base listener passes only the old connector to the hook.
			onConnectorChanged(port, oldConn);
		}
	}

	private class MultiportChangeListener extends PortChangeListener {

		@Override
		protected void onConnectorChange(Port port, Connector oldConn, Connector newConn) {
			NumberedPortDescriptor mpdesc = (NumberedPortDescriptor)descriptor;
			int psize = ports.size();
			// A fresh connection while below the maximum appends one more port named for the next
			// index. With a maximum of 3 and 2 ports, a port for index 2 is added. A port flagged
			// as a simple connector change never triggers growth or shrinking.
			if (!port.isSimpleConnectorChange() && oldConn == null && psize < mpdesc.getMaxCardinality()) {
				/* new connector, create new port: */
				String newName = mpdesc.getNameForIndex(psize);
				Port newPort = new Port(newName, PortGroup.this);
				newPort.addPropertyChangeListener(portListener);
				ports.add(newPort);
				onPortAdded(newPort, newConn);
			} else if (!port.isSimpleConnectorChange() && newConn == null && psize > mpdesc.getMinCardinality()) {
				/* connector disconnected, remove port: */
				port.removePropertyChangeListener(this);
				// Disconnecting above the minimum removes this port after detaching its listener,
				// then renames the later ports to close the gap. Removing index 1 of ports 0..3
				// renames the former ports 2 and 3 to indexes 1 and 2.
				int pidx = ports.indexOf(port);
				ports.remove(port);
				for (; pidx < ports.size(); pidx++) {
					Port p = ports.get(pidx);
					p.setName(mpdesc.getNameForIndex(pidx));
				}
				onPortRemoved(port, oldConn);
			} else if (!port.isSimpleConnectorChange() && oldConn != null && newConn != null && psize < mpdesc.getMaxCardinality()) {
				/* connector connected to different port, add new to the previous and rename following ports */
				int newPortIndex = ports.indexOf(port) + 1;
				// When a connector moves here from another port, a new port is inserted right
				// after this one and the following ports are renumbered. For a port at index 1,
				// the new port takes index 2 and the old index 2 becomes 3. The old connector is
				// then reattached to the new port.
				String newName = mpdesc.getNameForIndex(newPortIndex);
				Port newPort = new Port(newName, PortGroup.this);
				newPort.addPropertyChangeListener(portListener);
				ports.add(newPortIndex, newPort);
				for (int i = newPortIndex + 1; i < ports.size(); i++) {
					Port p = ports.get(i);
					p.setName(mpdesc.getNameForIndex(i));
				}
				// reconnect to new port:
				newPort.setSimpleConnectorChange(true);
				// The simple-change flag set above keeps the new port's own listener from reacting
				// to this reattach. Input ports are the connector's target, output ports its
				// source.
				if (newPort.isInput()) {
					oldConn.attachTarget(newPort);
				} else {
					oldConn.attachSource(newPort);
				}
				newPort.setSimpleConnectorChange(false);
				onPortAdded(newPort, newConn);
			} else
				if (!port.isSimpleConnectorChange()) {
					super.onConnectorChange(port, oldConn, newConn);
				}
		}
	}

	public boolean isInput() {
		return descriptor.isInput();
	}
}
