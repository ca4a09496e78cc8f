/*
 * Models one component placed on an ETL graph: its canvas location and size, its named properties,
 * its input and output ports with their connectors, and a check of its configuration. The
 * constructor builds one PortGroup per target and per source port descriptor. Each group's
 * callbacks keep the private input and output connector lists in step with the ports, add or drop
 * connectors on the owning graph, and fire "inputs" or "outputs" events. Property access goes
 * through getPropertyValue and setPropertyValue, which handle location, size, type, specification
 * and enabled here and pass every other key to ElementBase.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.bean.OrderElement;
import com.tordarel.commons.collections.CompoundIterator;
import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.ProblemItem;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.PortDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExEnabledEnum;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.aldetec.enums.EnabledEnum;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class ETLComponent extends ElementBase implements OrderElement, LocatedElement, Locatable {

	/**
	 * Property keys are taken from the descriptor's property names, so the names used in change
	 * events and property lookups match the descriptor.
	 */
	public static final String LOCATION_PROPERTY = ETLComponentDescriptor.LOCATION_PROPERTY.getName();
	
	public static final String SIZE_PROPERTY = ETLComponentDescriptor.SIZE_PROPERTY.getName();
	
	/**
	 * Event name fired by the input port group callbacks, with the port as new value on add and as
	 * old value on removal or connector change.
	 */
	public static final String INPUTS_PROPERTY = "inputs";
	
	public static final String OUTPUTS_PROPERTY = "outputs";
	
	public static final String NAME_PROPERTY = ETLComponentDescriptor.NAME_PROPERTY.getName();

	public static final String DESCRIPTION_PROPERTY = ETLComponentDescriptor.DESCRIPTION_PROPERTY.getName();
	
	/**
	 * Private, unlike the other keys; the type is derived from the descriptor on each read, and
	 * setPropertyValue fails on writes to it.
	 */
	private static final String TYPE_PROPERTY = ETLComponentDescriptor.TYPE_PROPERTY.getName(); 
	
	public static final String SPECIFICATION_PROPERTY = ETLComponentDescriptor.SPECIFICATION_PROPERTY.getName(); 
	
	public static final String PHASE_PROPERTY = ETLComponentDescriptor.PHASE_PROPERTY.getName();
	
	public static final String ENABLED_PROPERTY = ETLComponentDescriptor.ENABLED_PROPERTY.getName();
	
	public static final String VIEW_PLAIN_DATA_PROPERTY = ETLComponentDescriptor.VIEW_PLAIN_DATA_PROPERTY.getName();
	
	public static final String ALLOCATION_PROPERTY = ETLComponentDescriptor.ALLOCATION_PROPERTY.getName();
	
	/**
	 * getLocation and getSize return copies, so changing a returned object does not move or resize
	 * the component and fires no event.
	 */
	private Point location = new Point();
	
	private Dimension size = new Dimension();
	
	/**
	 * Both guides stay null until their setters are called; the setters reject null and fire no
	 * change event.
	 */
	private Guide horizontalGuide;
	private Guide verticalGuide;
	
	/**
	 * One PortGroup per target port descriptor, in descriptor order; PortIterator walks the groups
	 * in this order.
	 */
	private final List<PortGroup> inputGroups = new ArrayList<PortGroup>();

	/**
	 * Filled and emptied only by the port group callbacks; the view wraps the same list, so it
	 * reflects later changes, and getInputConnectors copies it before sorting.
	 */
	private final List<Connector> inputConnectorList = new ArrayList<Connector>();
	private final List<Connector> inputConnectorsView = Collections.unmodifiableList(inputConnectorList);

	private final List<PortGroup> outputGroups = new ArrayList<PortGroup>();
	
	private final List<Connector> outputConnectorList = new ArrayList<Connector>();
	private final List<Connector> outputConnectorsView = Collections.unmodifiableList(outputConnectorList);
		
	public ETLComponent(ETLComponentDescriptor descriptor) {
		super(null, descriptor);
		
		// The super constructor has already received the descriptor by this point; the check still
		// stops construction before the descriptor is read for the name and port counts below.
		Assert.notNull(descriptor, "null descriptor");
		
		// Phase starts at 0 and the name at the descriptor's name; isPropertySet relies on phase
		// always holding a value.
		setPhase(new ExInteger(0));
		setName(new ExString(descriptor.getName()));
		
		createInputPortGroups();
		createOutputPortGroups();
	}

	@Override
	public ETLComponent createCopy() {
		// The copy gets its own port groups built from the same descriptor, with no ports copied
		// here; copyTo then adds ElementBase state plus location and size.
		ETLComponent ret = new ETLComponent(getComponentDescriptor());
		copyTo(ret);
		return ret;
	}

	@Override
	public void copyTo(ElementBase eb) {
		super.copyTo(eb);
		
		ETLComponent comp = (ETLComponent) eb;
		
		// New Point and Dimension objects keep the copy from sharing mutable geometry with the
		// source.
		comp.location = new Point(location);
		comp.size = new Dimension(size);
	}
	
	public ExString getType() {
		// Built from the descriptor on every call, with this component as owner, and never stored,
		// so it can't be set through properties.
		return new ExString(getComponentDescriptor().getType(), this);
	}

	public ExString getSpecification() {
		return new ExString(getComponentDescriptor().getDescription(), this);
	}

	
	public ExString getName() {
		return (ExString) getPropertyValue(NAME_PROPERTY);
	}

	public void setName(ExString name) {
		setPropertyValue(NAME_PROPERTY, name);
	}
	
	public ExString getDescription() {
		return (ExString) getPropertyValue(DESCRIPTION_PROPERTY);
	}

	public void setDescription(ExString name) {
		setPropertyValue(DESCRIPTION_PROPERTY, name);
	}
	
	public ETLComponentDescriptor getComponentDescriptor() {
		return (ETLComponentDescriptor) getDescriptor();
	}

	public Point getLocation() {
		return new Point(location);
	}

	/**
	 * Sets the location of this component.
	 * 
	 * @param location the new component location
	 */
	public void setLocation(Point location) {
		Assert.notNull(location, "location is null");
		
		// Moving to an equal point stores nothing and fires no event, so no-op moves don't notify
		// listeners.
		if (ObjectUtils.equals(this.location, location))
			return;
		
		Point oldLocation = this.location;
		this.location = location;
		
		// The replaced Point is passed as old value, and the caller's point becomes the stored
		// one.
		firePropertyChange(LOCATION_PROPERTY, oldLocation, location);
	}

	/**
	 * @see #setLocation(org.eclipse.draw2d.geometry.Point)
	 */
	public void setLocation(int x, int y) {
		setLocation(new Point(x, y));
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public void setSize(Dimension size) {
		// Same pattern as setLocation: the event fires only when the size differs, with the
		// replaced Dimension as old value.
		if (ObjectUtils.equals(this.size, size))
			return;

		Dimension oldSize = this.size;
		this.size = size;
		
		firePropertyChange(SIZE_PROPERTY, oldSize, size);
	}

	public Guide getHorizontalGuide() {
		return horizontalGuide;
	}

	public void setHorizontalGuide(Guide horizontalGuide) {
		Assert.notNull(horizontalGuide, "horizontal guide is null");
		this.horizontalGuide = horizontalGuide;
	}

	public Guide getVerticalGuide() {
		return verticalGuide;
	}

	public void setVerticalGuide(Guide verticalGuide) {
		Assert.notNull(verticalGuide, "vertical guide is null");
		this.verticalGuide = verticalGuide;
	}

	public ExInteger getPhase() {
		return (ExInteger) getPropertyValue(PHASE_PROPERTY);
	}

	public void setPhase(ExInteger phase) {
		setPropertyValue(PHASE_PROPERTY, phase);
	}

	/**
	 * An unset enabled property counts as enabled; PASS_THROUGH and any value other than ENABLED
	 * give false.
	 */
	public boolean isEnabled() {
		ExEnabledEnum enabled = getEnabled();
		
		if (enabled == null)
			return true;

		return (enabled.getValue() == EnabledEnum.ENABLED);
	}

	public boolean isPassThrough() {
		ExEnabledEnum enabled = getEnabled();
		
		if (enabled == null)
			return false;
		
		// Unset gives false, so a component is pass-through only when the property is set to
		// PASS_THROUGH.
		return enabled.getValue() == EnabledEnum.PASS_THROUGH;
	}

	public ExEnabledEnum getEnabled() {
		return (ExEnabledEnum) getPropertyValue(ENABLED_PROPERTY);
	}

	public void setEnabled(ExEnabledEnum enabled) {
		// Calls super directly because this class's setPropertyValue routes ENABLED_PROPERTY back
		// here; going through it would recurse without end.
		super.setPropertyValue(ENABLED_PROPERTY, enabled);
		
		// Once the component's enabled value changes, each attached input and output connector is
		// told to update its own enabled state.
		for (Iterator<Connector> it = getInputConnectors().iterator(); it.hasNext(); ) {
			Connector conn = it.next();
			
			conn.updateEnabled();
		}

		for (Iterator<Connector> it = getOutputConnectors().iterator(); it.hasNext(); ) {
			Connector conn = it.next();
			
			conn.updateEnabled();
		}
	}

	public ExBoolean isViewPlainData() {
		// Read from the descriptor on each call, not from the value stored by setViewPlainData.
		return new ExBoolean(getComponentDescriptor().isViewPlainData(), this);
	}

	public void setViewPlainData(ExBoolean viewPlainData) {
		setPropertyValue(VIEW_PLAIN_DATA_PROPERTY, viewPlainData);
	}

	@Override
	public Object getPropertyValue(Object propName) {
		// Location and size come back as copies, type and specification are derived from the
		// descriptor, and other keys are read from the ElementBase store.
		if (LOCATION_PROPERTY.equals(propName)) {
			return getLocation();
		} else if (SIZE_PROPERTY.equals(propName)) {
			return getSize();
		} else if (TYPE_PROPERTY.equals(propName)) {
			return getType();
		} else if (SPECIFICATION_PROPERTY.equals(propName)) {
			return getSpecification();
		} else {
			return super.getPropertyValue(propName);
		}
	}

	@Override
	public boolean isPropertySet(Object propName) {
		// These keys always report as set, because each is either derived or given a value in the
		// constructor, so checkConfig never flags them as missing.
		if (LOCATION_PROPERTY.equals(propName)
				|| PHASE_PROPERTY.equals(propName)
				|| SIZE_PROPERTY.equals(propName)
				|| TYPE_PROPERTY.equals(propName)
				|| SPECIFICATION_PROPERTY.equals(propName)) {
			return true;
		} else {
			return super.isPropertySet(propName);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator properties() {
		// Lists this class's fixed keys first, followed by whatever ElementBase enumerates.
		return new CompoundIterator(
				new Object[] { LOCATION_PROPERTY, NAME_PROPERTY, PHASE_PROPERTY, SIZE_PROPERTY,
						TYPE_PROPERTY, SPECIFICATION_PROPERTY },
				super.properties());
	}

	@Override
	public void setPropertyValue(Object propName, Object val) {
		// Enabled goes through setEnabled so connectors update, and location and size go through
		// their setters so change events fire only on a real change.
		if (ENABLED_PROPERTY.equals(propName)) {
			setEnabled((ExEnabledEnum) val);
		} else if (LOCATION_PROPERTY.equals(propName)) {
			setLocation((Point) val);
		} else if (SIZE_PROPERTY.equals(propName)) {
			setSize((Dimension) val);
		} else if (TYPE_PROPERTY.equals(propName)) {
			// Type and specification are derived from the descriptor, so a write fails through
			// Assert.fail.
			Assert.fail("Property type is read-only");
		} else if (SPECIFICATION_PROPERTY.equals(propName)) {
			Assert.fail("Property specification is read-only");
		} else {
			super.setPropertyValue(propName, val);
		}
	}
	
	private void registerConnector(Connector connector) {
		// Null connectors are ignored, so callbacks can pass a port's connector without checking
		// it first.
		if (connector == null)
			return;
		
		getGraph().addElement(connector);
	}
	
	// drops the connector from the graph once neither of its ends belongs to it
	private void registerForeignConnector(Connector connector) {
		if (connector == null)
			return;
		
		ETLComponent src = connector.getSource();
		ETLComponent tgt = connector.getTarget();
		
		// Both ends must be gone, either null or on another graph; if the source still sits on
		// this graph while only the target left, the connector stays.
		if ((src == null || src.getGraph() != getGraph()) &&
				(tgt == null || tgt.getGraph() != getGraph()))
			getGraph().removeElement(connector);
	}
	
	private void createInputPortGroups() {
		int ipLen = getComponentDescriptor().getTargetPortsCount();
		ETLComponentDescriptor meta = getComponentDescriptor();
		
		for (int i = 0; i < ipLen; i++) {
			PortDescriptor pdesc = meta.getTargetPort(i);
			// The anonymous group reports port and connector changes back to this component
			// through the three callbacks below.
			PortGroup portGroup = new PortGroup(pdesc, this) {

				@Override
				protected void onPortAdded(Port port, Connector conn) {
					// The connector is listed and added to the graph before the event fires, so
					// listeners see the updated state.
					ETLComponent.this.inputConnectorList.add(conn);
					registerConnector(conn);
					
					ETLComponent.this.firePropertyChange
							(INPUTS_PROPERTY, null, port);
				}

				@Override
				protected void onPortRemoved(Port port, Connector conn) {
					ETLComponent.this.inputConnectorList.remove(conn);
					registerForeignConnector(conn);

					ETLComponent.this.firePropertyChange
							(INPUTS_PROPERTY, port, null);
				}
				
				@Override
				protected void onConnectorChanged(Port port, Connector conn) {
					// The conn argument is handled as the previous connector and
					// port.getConnector() as the current one; the old one is unlisted first, then
					// the new one, if any, is listed and registered.
					ETLComponent.this.inputConnectorList.remove(conn);
					registerForeignConnector(conn);
					
					Connector conn2 = port.getConnector();
					if (conn2 != null) {
						ETLComponent.this.inputConnectorList.add(conn2);
						registerConnector(conn2);
					}
					
					ETLComponent.this.firePropertyChange
							(INPUTS_PROPERTY, port, null);
				}

			};
			inputGroups.add(portGroup);
		}
	}
			
	/**
	 * Linear search across all input groups in order; the first port with the given name wins, and
	 * a null name returns null.
	 */
	public Port getInputPort(String name) {
		if (name == null)
			return null;
			
		for (Iterator<Port> it = inputPorts(); it.hasNext(); ) {
			Port port = it.next();
			
			if (name.equals(port.getName()))
				return port;
		}
		
		return null;
	}
	
	/**
	 * A snapshot; later port changes don't alter the returned list.
	 */
	public List<Port> getInputPorts() {
		List<Port> ports = new ArrayList<Port>();
		for (Iterator<Port> it = inputPorts(); it.hasNext(); )
			ports.add(it.next());
		return ports;
	}
	
	public List<Port> getOutputPorts() {
		List<Port> ports = new ArrayList<Port>();
		for (Iterator<Port> it = outputPorts(); it.hasNext(); )
			ports.add(it.next());
		return ports;
	}
	
	public Iterator<Port> inputPorts() {
		return new PortIterator(inputGroups.iterator());
	}
	
	/**
	 * Counted by walking the iterator, because ports are spread over groups whose port counts are
	 * read at iteration time.
	 */
	public int getInputPortsSize() {
		int size = 0;
		for (Iterator<Port> it = inputPorts(); it.hasNext(); ) {
			size++;
			it.next();
		}
		return size;
	}
	
	public Iterator<Connector> inputConnectors() {
		return getInputConnectors().iterator();
	}
	
	/**
	 * Connectors are sorted according to the name of the port they are connected to.
	 * Only connectors whose port names are both numbers are ordered against each other.
	 */
	public List<Connector> getInputConnectors() {
		// Sorting a copy leaves the callback-maintained list in insertion order.
		List<Connector> result = new ArrayList<Connector>(inputConnectorsView);
		Collections.sort(result, new Comparator<Connector>() {

			@Override
			public int compare(Connector o1, Connector o2) {
				Port port1 = o1.getInputPort();
				Port port2 = o2.getInputPort();
				String name1 = port1.getName();
				String name2 = port2.getName();
				
				// isInteger returning -1 is taken as "not a number"; for example names "10" and
				// "2" compare as 10 against 2, so "2" sorts first, unlike plain string order,
				// while any pair with a non-numeric name compares as 0.
				if(StringUtils.isInteger(name1) != -1 && StringUtils.isInteger(name2) != -1) {
					return Integer.valueOf(name1).compareTo(Integer.valueOf(name2));
				}
				else {
					return 0;
				}
			}
		});
		
		return result;
	}
	
	/**
	 * Mirrors createInputPortGroups for source ports, keeping outputConnectorList current and
	 * firing "outputs" events.
	 */
	private void createOutputPortGroups() {
		int opLen = getComponentDescriptor().getSourcePortsCount();
		ETLComponentDescriptor meta = getComponentDescriptor();
		
		for (int i = 0; i < opLen; i++) {
			PortDescriptor pdesc = meta.getSourcePort(i);
			PortGroup portGroup = new PortGroup(pdesc, this) {

				@Override
				protected void onPortAdded(Port port, Connector conn) {
					ETLComponent.this.outputConnectorList.add(conn);
					registerConnector(conn);
					
					ETLComponent.this.firePropertyChange
							(OUTPUTS_PROPERTY, null, port);
				}

				@Override
				protected void onPortRemoved(Port port, Connector conn) {
					ETLComponent.this.outputConnectorList.remove(conn);
					registerForeignConnector(conn);

					ETLComponent.this.firePropertyChange
							(OUTPUTS_PROPERTY, port, null);
				}
				
				@Override
				protected void onConnectorChanged(Port port, Connector conn) {
					// As on the input side, conn is treated as the replaced connector and
					// port.getConnector() as the one now attached.
					ETLComponent.this.outputConnectorList.remove(conn);
					registerForeignConnector(conn);
					
					Connector conn2 = port.getConnector();
					if (conn2 != null) {
						ETLComponent.this.outputConnectorList.add(conn2);
						registerConnector(conn2);
					}
					
					ETLComponent.this.firePropertyChange
							(OUTPUTS_PROPERTY, port, null);
				}

			};
			outputGroups.add(portGroup);
		}
	}
			
	/**
	 * Linear search over output ports in group order; returns null for a null or unknown name.
	 */
	public Port getOutputPort(String name) {
		if (name == null)
			return null;
			
		for (Iterator<Port> it = outputPorts(); it.hasNext(); ) {
			Port port = it.next();
			
			if (name.equals(port.getName()))
				return port;
		}
		
		return null;
	}
	
	public Iterator<Port> outputPorts() {
		return new PortIterator(outputGroups.iterator());
	}
	
	public int getOutputPortsSize() {
		int size = 0;
		for (Iterator<Port> it = outputPorts(); it.hasNext(); ) {
			size++;
			it.next();
		}
		return size;
	}
	
	public Iterator<Connector> outputConnectors() {
		return getOutputConnectors().iterator();
	}

	/**
	 * Connectors are sorted according to the name of the port they are connected to.
	 */
	public List<Connector> getOutputConnectors() {
		List<Connector> result = new ArrayList<Connector>(outputConnectorsView);
		// Same ordering as getInputConnectors, but keyed by each connector's output port name.
		Collections.sort(result, new Comparator<Connector>() {

			@Override
			public int compare(Connector o1, Connector o2) {
				Port port1 = o1.getOutputPort();
				Port port2 = o2.getOutputPort();
				String name1 = port1.getName();
				String name2 = port2.getName();
				
				if(StringUtils.isInteger(name1) != -1 && StringUtils.isInteger(name2) != -1) {
					return Integer.valueOf(name1).compareTo(Integer.valueOf(name2));
				}
				else {
					return 0;
				}
			}
		});
		
		return result;
	}

	/**
	 * Only the ends on this component are detached; a connector running from this component back
	 * to itself loses both ends.
	 */
	public void removeConnector(Connector connector) {
		Port inPort = connector.getInputPort();
		Port outPort = connector.getOutputPort();
		
		if (inPort != null && inPort.getComponent() == this)
			connector.detachTarget();
		
		if (outPort != null && outPort.getComponent() == this)
			connector.detachSource();
	}
	
	/**
	 * Looks one port ahead, so hasNext is only a null check; next returns that port's connector,
	 * which is null for an unconnected port.
	 */
	private static class ConnectorIterator implements Iterator<Connector> {

		private final Iterator<Port> iterator;
		
		private Port current;
		
		public ConnectorIterator(Iterator<Port> it) {
			this.iterator = it;
			advance();
		}
		
		private void advance() {
			current = iterator.hasNext() ? iterator.next() : null;
		}
		
		public boolean hasNext() {
			return current != null;
		}

		public Connector next() {
			if (!hasNext())
				throw new NoSuchElementException();
			
			Port ret = current;
			advance();

			return ret.getConnector();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Flattens the port groups into one sequence of ports, taking a snapshot of a group's ports
	 * when iteration enters it.
	 */
	private static class PortIterator implements Iterator<Port> {
		
		private final Iterator<PortGroup> groupIterator;
		
		private PortGroup currentGroup;
		private Port[] currentPorts;
		private int portIndex = 0;
		
		public PortIterator(Iterator<PortGroup> groupsIt) {
			this.groupIterator = groupsIt;
		}
		
		public boolean hasNext() {
			// True while the current snapshot has ports left or another group remains.
			return (currentGroup != null && portIndex < currentPorts.length)
					|| groupIterator.hasNext();
		}

		public Port next() {
			// When the snapshot is used up, the next group is loaded; past the last group, the
			// list iterator's next throws NoSuchElementException.
			if (currentGroup == null || portIndex >= currentPorts.length) {
				currentGroup = groupIterator.next();
				currentPorts = new Port[currentGroup.getPortsCount()];
				for (int i=0; i<currentPorts.length; i++)
					currentPorts[i] = currentGroup.getPort(i);
				portIndex = 0;
			}

			return currentPorts[portIndex++];
		}

		public void remove() {
			Assert.fail();
		}
		
	}
	
	public boolean hasFreeInputPort() {
		return getFreeInputPort() != null;
	}
	
	/**
	 * Returns the first port in group order that has no connector, or null when every input port
	 * is connected.
	 */
	public Port getFreeInputPort() {
		for (Iterator<Port> it = inputPorts(); it.hasNext(); ) {
			Port port = it.next();
			
			if (port.getConnector() == null)
				return port;
		}
		
		return null;
	}

	public boolean hasFreeOutputPort() {
		return getFreeOutputPort() != null;
	}
	
	/**
	 * Same as getFreeInputPort, over output ports.
	 */
	public Port getFreeOutputPort() {
		for (Iterator<Port> it = outputPorts(); it.hasNext(); ) {
			Port port = it.next();
			
			if (port.getConnector() == null)
				return port;
		}
		
		return null;
	}

	
	public List<DataRecordMetadata> getInMetadata() {
		// The capacity is only a size hint; ports without a connector or metadata are skipped and
		// MetadataException is swallowed, so list positions need not match port positions.
		List<DataRecordMetadata> ret = new ArrayList<DataRecordMetadata>(inputGroups.size());

		for (Iterator<Port> it = inputPorts(); it.hasNext(); ) {
			Port port = it.next();

			if (port.getConnector() != null && port.getConnector().getMetadata() != null) {
				try {
					ret.add(port.getConnector().getMetadata().getMetadata());
				} catch (MetadataException ex) {
					// do nothing
				}
			}
		}
		
		return ret;
	}

	
	public List<DataRecordMetadata> getOutMetadata() {
		// Same collection rule as getInMetadata, over output ports.
		List<DataRecordMetadata> ret = new ArrayList<DataRecordMetadata>(outputGroups.size());

		for (Iterator<Port> it = outputPorts(); it.hasNext(); ) {
			Port port = it.next();

			if (port.getConnector() != null && port.getConnector().getMetadata() != null) {
				try {
					ret.add(port.getConnector().getMetadata().getMetadata());
				} catch (MetadataException ex) {
					// do nothing
				}
			}
		}
		
		return ret;
	}

	
	@Override
	public String getOrderKey() {
		// Components are ordered by name text.
		return getName().toString();
	}
	
	/**
	 * 
	 * @return the highest severity of the component's configuration problems
	 */
	public ConfigurationStatus2.Severity getComponentState() {
		// A status stored for this component takes precedence; only when it is empty and the
		// component sits on a graph is the graph's status, filtered to this component's id, used.
		ConfigurationStatus2.Severity ret = null;
		ConfigurationStatus2 status = loadConfigurationStatus();
		ret = status.getMaxSeverity();
		
		if (status.isEmpty() && getGraph() != null) {
			// no stored status for this element, take the status from the graph
			ConfigurationStatus2 engineStatus = getGraph().getConfigurationStatus();
			ConfigurationStatus2 subStatus = engineStatus.filterById(getId());
			ret = subStatus.getMaxSeverity();
		}

		return ret;
	}

	/**
	 * Returns the value of the property {@link #ALLOCATION_PROPERTY}.
	 * If not set, an allocation with <code>null</code> value is returned.
	 * 
	 * @return the allocation of the component
	 */
	public ExString getAllocation() {
		// Never returns null, so callers can call methods on the result without a null check.
		ExString allocation = (ExString) getPropertyValue(ALLOCATION_PROPERTY);
		return allocation != null ? allocation : new ExString(null, this);
	}
	
	public void setAllocation(ExString allocation) {
		setPropertyValue(ALLOCATION_PROPERTY, allocation);
	}
	
	@Override
	public ConfigurationStatus2 checkConfig(ConfigurationStatus2 status) {
		// A null argument means a status of its own; that decides below whether the whole status
		// or only this component's part is persisted.
		boolean newStatus = false;
		if (status == null) {
			status = new ConfigurationStatus2();
			newStatus = true;
		}
		
		// isEnabled is false for disabled and pass-through components, so neither adds problems;
		// only this component's share of the status is persisted.
		if (!isEnabled()) {
			// we are not checking disabled components
			persistConfigurationStatus(status.filterById(getId()));
			return status;
		}
		
		for (PropertyDescriptor propertyDescriptor : getDescriptor().getProperties()) {
			// A warning is added when the required condition applies to this component but the
			// property has no value.
			if (propertyDescriptor.getRequired().isVisible(this) && !isPropertySet(propertyDescriptor.getName())) {
				// required attribute is missing
				ProblemItem problem = new ProblemItem(
						"Component attribute is missing: " + propertyDescriptor.getDisplayName(),
						ConfigurationStatus2.Severity.WARNING, this,
						ConfigurationStatus2.Category.NORMAL);
				problem.setProperty(propertyDescriptor);
				status.add(problem);
			}
			
			// A warning is added when the redundancy condition holds and this property is set
			// anyway.
			if (propertyDescriptor.getRedundancy() != null && propertyDescriptor.getRedundancy().isSatisfied(this) && isPropertySet(propertyDescriptor.getName())) {
				// redundant attribute has value defined
				String[] redundantNames = propertyDescriptor.getRedundancy().getRedundantItems(this);
				String attributeNames = "";
				// Names are joined with ", "; for example {"a", "b"} gives "a, b", and an empty
				// array gives "".
				for (int i = 0; i < redundantNames.length; i++) {
					attributeNames += redundantNames[i];
					if (i < redundantNames.length - 1) {
						attributeNames += ", ";
					}
				}
				
				ProblemItem problem = new ProblemItem(
						"Component attribute " + propertyDescriptor.getName()
								+ " ('" + propertyDescriptor.getDisplayName() + "') is redundant. "
								+ "Check following attributes: " + attributeNames,
						ConfigurationStatus2.Severity.WARNING, this,
						ConfigurationStatus2.Category.NORMAL);
				problem.setProperty(propertyDescriptor);
				status.add(problem);
			}
			
		}
		
		// A shared status also holds other elements' problems, so only entries with this
		// component's id are persisted; a status created here is persisted whole.
		persistConfigurationStatus(newStatus ? status : status.filterById(getId()));
		return status;
	}
	
	public static String getPropertyKeyForFileURL(ETLComponent component) {
		// A null component gives null; otherwise XML_WRITER maps to "fileUrl", XML_EXTRACT to
		// "sourceUri", and every other type to "fileURL", with the letter case differing between
		// the keys.
		if(component == null) {
			return null;
		}
		String type = component.getType().toString();
		String propertyKey = "";
		if("XML_WRITER".equals(type)) {
			propertyKey = "fileUrl";
		} else {
			if("XML_EXTRACT".equals(type)) {
				propertyKey = "sourceUri";
			} else {
				propertyKey = "fileURL";
			}
		}
		return propertyKey;
	}
	
}
