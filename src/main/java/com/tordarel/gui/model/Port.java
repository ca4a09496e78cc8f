/*
 * Models one port of a component; it is tied to a fixed PortGroup, from which it takes its
 * descriptor, owning component, direction and graph. Name and connector changes fire property
 * events only when the value really changes. Copying and setGraph are refused through Assert.fail.
 * Prescribed metadata comes from the component descriptor's target-port provider for input ports
 * and from its source-port provider otherwise.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.PortDescriptor;

import java.util.List;

public class Port extends ElementBase {

	public final static java.lang.String CONNECTOR_PROPERTY = "connector";
	public final static java.lang.String NAME_PROPERTY = "name";

	private final PortGroup group;
	
	private java.lang.String portName;
	
	private Connector connector;
 
	/**
	 * This class only stores and returns the flag; nothing here reads it.
	 */
	private boolean simpleConnectorChange = false;
	
	public Port(java.lang.String name, PortGroup group) {
		// The group is dereferenced here, so it must be non-null; the base element gets an empty
		// id and the group's port descriptor.
		super("", group.getPortDescriptor());
		this.portName = name;
		this.group = group;
	}

	@Override
	public ElementBase createCopy() {
		Assert.fail("not supported");
		return null;
	}

	@Override
	public void copyTo(ElementBase eb) {
		Assert.fail("not supported");
	}

	public java.lang.String getName() {
		return portName;
	}

	public void setName(java.lang.String newName) {
		Assert.notNull(newName, "name");
		java.lang.String oldName = portName;
		// An equal name fires nothing; this call needs the current name to be non-null.
		if (oldName.equals(newName)) {
			return;
		}
		portName = newName;
		firePropertyChange(NAME_PROPERTY, oldName, newName);
	}
	
	public Connector getConnector() {
		return connector;
	}

	public void setConnector(Connector newConnector) {
		Connector oldConnector = connector;
		// Connectors are compared by identity, so a different but equal connector still fires a
		// change; null is allowed and means no connector.
		if (oldConnector == newConnector) {
			return;
		}
		connector = newConnector;
		firePropertyChange(CONNECTOR_PROPERTY, oldConnector, newConnector);
	}
	
	public ETLComponent getComponent() {
		return group.getComponent();
	}

	public PortDescriptor getPortDescriptor() {
		return (PortDescriptor)getDescriptor();
	}
	
	public PortGroup getPortGroup() {
		return group;
	}
	
	public boolean isInput() {
		return group.isInput();
	}
	
	/**
	 * The graph is always taken from the owning component, which is why setGraph is refused.
	 */
	@Override
	public ETLGraph getGraph() {
		return group.getComponent().getGraph();
	}

	@Override
	public void setGraph(ETLGraph graph) {
		Assert.fail();
	}

	public boolean isSimpleConnectorChange() {
		return simpleConnectorChange;
	}

	public void setSimpleConnectorChange(boolean simpleConnectorChange) {
		this.simpleConnectorChange = simpleConnectorChange;
	}
	
	public List<GraphMetadata> getPrescribedMetadata() {
		ETLComponentDescriptor componentDescriptor = getComponent().getComponentDescriptor();
		MetadataProvider metadataProvider;
		if (isInput()) {
			metadataProvider = componentDescriptor.getPrescribedTargetPortMetadataProvider();
		} else {
			metadataProvider = componentDescriptor.getPrescribedSourcePortMetadataProvider();
		}
		if (metadataProvider != null) {
			return metadataProvider.getMetadata(this);
		}
		// Returns null when the descriptor has no provider for this port's direction.
		return null;
	}
}
