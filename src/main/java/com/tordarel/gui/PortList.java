package com.tordarel.gui;

import com.tordarel.gui.commands.CreateComponentCommand;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.NumberedPortDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Utility for editing list of ports, that also handles creation of components and edges connected 
 * to unconnected ports included in port list. Port list is editable by list of public methods and
 * offers change listening functionality.
 */
public class PortList {

	
	/**
	 * Listener used for receiving port change events.
	 */
	public interface PortListener {
		void onPortsChanged(PortList portsList);
	}
	
	/**
	 * Fixed at construction; decides whether the list is built from input or output ports and
	 * disables the trash handling in buildCommand.
	 */
	private final boolean input;
	/**
	 * Holds one record per existing port in the component's iteration order; placeholder records
	 * carry a null port and are only ever appended at the end.
	 */
	private final List<OutputPortConnector> portRecords;
	private final ETLComponent component;
	private List<PortListener> listeners = new ArrayList<PortListener>();
	
	/**
	 * Creates port list.
	 * @param component
	 * @param input {@code true} for input ports or {@code false} for output ports.
	 */
	public PortList(ETLComponent component, boolean input) {
		this.input = input;
		this.component = component;
		// Both branches wrap each port with this list as owner, so records of input and output
		// lists share one type.
		portRecords = new ArrayList<OutputPortConnector>();
		if(input) {
			for(Iterator<Port> it = component.inputPorts(); it.hasNext();) {
				portRecords.add(new OutputPortConnector(it.next(), component, this));
			}
		}
		else {
			for(Iterator<Port> it = component.outputPorts(); it.hasNext();) {
				portRecords.add(new OutputPortConnector(it.next(), component, this));
			}
		}
		
	}
	
	/**
	 * @return A human-readable description of this list.
	 */
	public String describe() {
		return input ? "Input ports" : "Output ports";
	}
	
	/**
	 * @return Is this list representing input ports?
	 */
	public boolean isInput() {
		return input;
	}
	
	/**
	 * @return List of port records.
	 */
	public List<OutputPortConnector> getPortRecords() {
		return portRecords;
	}
	
	/**
	 * Determines, whether the given port record is contained in this list.
	 */
	public boolean containsPortRecord(OutputPortConnector prec) {
		// Compares by identity, not equals, so only the exact record instance held by this list
		// counts.
		for(OutputPortConnector portRecord : portRecords) {
			if(prec == portRecord) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @return True iff this is can add one port more than current size.
	 */
	public boolean canAddPort() {
		//check that multiport restriction does not prevent changing this
		if(portRecords.size() > 0) {
			OutputPortConnector portRecord = portRecords.get(0);
			Port port = portRecord.getPort();
			if(port != null && port.getPortGroup().isMultiport()) {
				// The cast relies on a multiport group always having a NumberedPortDescriptor; for
				// example, with a maximum cardinality of 3 and 2 records, one more port may be
				// added.
				NumberedPortDescriptor descriptor = (NumberedPortDescriptor)port.getPortGroup().getPortDescriptor();
				return descriptor.getMaxCardinality() > portRecords.size();
			}
		}
		
		return false;
	}
	
	/**
	 * Adds 'dummy' port record used for creation of new port.
	 */
	public void addPlaceholderPort() {
		// canAddPort guarantees at least one record exists, so reading the last record cannot go
		// out of range.
		if(canAddPort()) {
			OutputPortConnector lastRecord = portRecords.get(portRecords.size() - 1);
			// A new placeholder is appended only after the last record is connectable, which
			// prevents a chain of unused placeholders.
			if(lastRecord.isConnectable()) {
				portRecords.add(new OutputPortConnector(null, component, this));
				fireChanged();
			}
		}
	}
	
	public void addListener(PortListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(PortListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Listeners are notified in registration order; adding or removing a listener from inside the
	 * callback would disturb the iteration.
	 */
	private void fireChanged() {
		for(PortListener listener : listeners) {
			listener.onPortsChanged(this);
		}
	}
	
	/**
	 * Builds a command, which saves the changes made in this port list.
	 * @return Command that saves the options/list - can be {@code null} iff there is nothing meaningful
	 * to do.
	 */
	public Command buildCommand() {
		// Collects the trash component creation first and then the per-record commands, so the
		// component exists before any edge refers to it.
		CompoundCommand compound = new CompoundCommand();
		
		ETLComponent dummyComponent = null;
		if(hasTrashPort()) {
			dummyComponent = findTrashComponent();
			if(dummyComponent == null) {
				//dummy/trash component needed and not found, needs to be created
				ETLComponentDescriptor trashDescriptor = ComponentRegistry.getInstance().getDescriptor("TRASH");
				dummyComponent = new ETLComponent(trashDescriptor);
				dummyComponent.setId(component.getGraph().getUniqueId(
						dummyComponent.getName().toString().toUpperCase() + "0"));
				compound.add(createAddComponentCommand(dummyComponent, component.getGraph()));
			}
		}
		//iterate BACKWARDS over the port records
		for(int i = portRecords.size(); i > 0; --i) {
			OutputPortConnector portRecord = portRecords.get(i - 1);
			Command command = portRecord.createCommand(dummyComponent);
			if(command != null) {
				compound.add(command);
			}
		}
		
		// Null, not an empty command, signals that nothing changed.
		return compound.isEmpty() ? null : compound;
	}
	
	/**
	 * Only output lists can need a trash component.
	 */
	private boolean hasTrashPort() {
		if(isInput()) return false;
		for(OutputPortConnector portRecord : portRecords) {
			if(portRecord.canAddPort()) {
				return true;
			}
		}
		return false;
	}
	
	private ETLComponent findTrashComponent() {
		if(isInput()) return null;
		for(OutputPortConnector portRecord : portRecords) {
			if(portRecord.hasConnector()) {
				// hasConnector is taken to mean both the port and its connector are non-null, so
				// the chain is not null-checked.
				Port inputPort = portRecord.getPort().getConnector().getInputPort();
				if(inputPort != null && "TRASH".equals(inputPort.getComponent().getType().getValue())) {
					return inputPort.getComponent();
				}
			}
		}
		return null;
	}
	
	
	protected Command createAddComponentCommand(ETLComponent dummyComponent, ETLGraph graph) {
		CreateComponentCommand createCommand = new CreateComponentCommand();
		createCommand.setComponent(dummyComponent);
		createCommand.setGraph(graph);
		Rectangle rect = new Rectangle(component.getLocation(), component.getSize());
		// Places the new component offset by half the source size; for example, a 100x40 component
		// at (10,10) yields a 100x40 box at (60,30).
		rect.translate(component.getSize().width / 2, component.getSize().height / 2);
		createCommand.setBounds(rect);
		return createCommand;
	}
	
}
