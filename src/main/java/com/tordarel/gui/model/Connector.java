/*
 * Edge between an output port of one component and an input port of another. Attaching a port sets
 * the port's back-reference to this connector, fires a change event and recomputes the stored
 * enabled flag. The owning graph is derived from the ports rather than stored, and the port
 * properties are computed as labels when read. The debug settings live in the ElementBase property
 * store, and their getters supply defaults when a value is unset. Bendpoints and the x and y lock
 * values are kept in fields.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.collections.CompoundIterator;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.EdgeDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.PortLabelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.draw2d.Bendpoint;
import org.aldetec.util.EdgeDebugUtils;

public class Connector extends ElementBase {
    
    /**
     * Used only as the event name fired after the bendpoint list changes; the bendpoints
     * themselves live in bendpointList, not in the property store.
     */
    public static final String BENDPOINTS_PROPERTY = "bendpoints"; //$NON-NLS-1$
    public static final String METADATA_PROPERTY = EdgeDescriptor.metadata.getName();
    public static final String DEBUG_MODE_PROPERTY = EdgeDescriptor.debugMode.getName();
    public static final String DEBUG_FILTER_EXPRESSION_PROPERTY = EdgeDescriptor.debugFilterExpression.getName();
    public static final String DEBUG_MAX_RECORDS_PROPERTY = EdgeDescriptor.debugMaxRecords.getName();
    public static final String DEBUG_LAST_RECORDS_PROPERTY = EdgeDescriptor.debugLastRecords.getName();
    public static final String DEBUG_SAMPLE_DATA_PROPERTY = EdgeDescriptor.debugSampleData.getName();
    public static final String FAST_PROPAGATE = EdgeDescriptor.fastPropagate.getName();
    public static final String IN_PORT_PROPERTY = EdgeDescriptor.inPort.getName();
    public static final String OUT_PORT_PROPERTY = EdgeDescriptor.outPort.getName();
    public static final String ENABLED_PROPERTY = EdgeDescriptor.enabled.getName();
    /**
     * Event names fired when the target and source ends are attached or detached; they differ from
     * IN_PORT_PROPERTY and OUT_PORT_PROPERTY, which are displayed properties.
     */
    public static final String INPUT_PORT_PROPERTY = "inputPort"; //$NON-NLS-1$
    public static final String OUTPUT_PORT_PROPERTY = "outputPort"; //$NON-NLS-1$
    public static final String ROUTER_PROPERTY = EdgeDescriptor.guiRouter.getName();

    /**
     * The source end is what getOutputPort returns, and the target end is what getInputPort
     * returns.
     */
    private Port sourcePort;
    private Port targetPort;
	
    private ArrayList<Bendpoint> bendpointList = new ArrayList<Bendpoint>();
    /**
     * Slot 0 holds the first y lock and slot 1 the second; null in a slot, or in xLock, means no
     * lock.
     */
    private Integer[] yLocks = new Integer[2];
    private Integer xLock = null;

    public Connector(String id) {
        // Every connector uses the shared ComponentRegistry.properties descriptor.
        super(id, ComponentRegistry.properties);
    }

    @Override
    public ElementBase createCopy() {
        // The copy starts with a null id; copyTo then fills in what ElementBase copies, plus the
        // ports and bendpoints.
        ElementBase ret = new Connector(null);
        copyTo(ret);
        return ret;
    }

    @Override
    public void copyTo(ElementBase eb) {
        super.copyTo(eb);
        // eb must be a Connector, otherwise this cast throws ClassCastException.
        Connector conn = (Connector) eb;
        conn.targetPort = targetPort;
        conn.sourcePort = sourcePort;
        // The copy gets its own list holding the same bendpoints, so later list changes on either
        // connector do not show on the other. Ports are assigned without setConnector, so they
        // still point at this connector.
        conn.bendpointList = new ArrayList<Bendpoint>(bendpointList);
    }
    
    public ExString getMetadataId() {
        return (ExString) getPropertyValue(METADATA_PROPERTY);
    }
    
    public GraphMetadata getMetadata() {
        ExString metadataEx = getMetadataId();
        // A metadata id must be set, since getValue is called on it before the graph is checked.
        String metadataID = metadataEx.getValue();
        // With neither port attached there is no graph, and the result is null.
        return (getGraph() == null ? null : getGraph().getMetadata(metadataID));
    }
    
    public void setMetadataId(ExString newMetadataId) {
        setPropertyValue(METADATA_PROPERTY, newMetadataId);
    }
    
    public void setMetadata(GraphMetadata newMetadata) {
        // A null metadata stores null, which clears the id.
        setMetadataId(newMetadata != null ? new ExString(newMetadata.getId()) : null );
    }

    public ExBoolean getDebug() {
        // An unset debug mode reads as false; the default is a new object and is not stored.
        if(!isPropertySet(DEBUG_MODE_PROPERTY)) {
            return new ExBoolean(false);
        } else {
            return (ExBoolean) getPropertyValue(DEBUG_MODE_PROPERTY);
        }
    }

    public void setDebug(ExBoolean debug) {
        setPropertyValue(DEBUG_MODE_PROPERTY, debug);
        // when debug mode is changed, we always delete old debug file for
        // previous debug values
        deleteDebugFile();
    }
    

    public ExString getDebugFilterExpression() {
        if(!isPropertySet(DEBUG_FILTER_EXPRESSION_PROPERTY)) {
            return new ExString();
        } else {
            return (ExString) getPropertyValue(DEBUG_FILTER_EXPRESSION_PROPERTY);
        }
    }

    public void setDebugFilterExpression(ExString debugFilterExpression) {
        setPropertyValue(DEBUG_FILTER_EXPRESSION_PROPERTY, debugFilterExpression);
    }
    

    public ExInteger getDebugMaxRecords() {
        if(!isPropertySet(DEBUG_MAX_RECORDS_PROPERTY)) {
            // An unset maximum returns a fresh ExInteger from its no-argument constructor; nothing
            // is stored.
            return new ExInteger();
        } else {
            return (ExInteger) getPropertyValue(DEBUG_MAX_RECORDS_PROPERTY);
        }
    }

    public void setDebugMaxRecords(ExInteger debugMaxRecords) {
        setPropertyValue(DEBUG_MAX_RECORDS_PROPERTY, debugMaxRecords);
    }
    

    public ExBoolean getDebugLastRecords() {
        // Unlike the other debug flags, an unset last-records flag defaults to true.
        if(!isPropertySet(DEBUG_LAST_RECORDS_PROPERTY)) {
            return new ExBoolean(true);
        } else {
            return (ExBoolean) getPropertyValue(DEBUG_LAST_RECORDS_PROPERTY);
        }
    }
    

    public void setDebugLastRecords(ExBoolean debugLastRecords) {
        setPropertyValue(DEBUG_LAST_RECORDS_PROPERTY, debugLastRecords);
    }
    

    public ExBoolean getDebugSampleData() {
        if(!isPropertySet(DEBUG_SAMPLE_DATA_PROPERTY)) {
            return new ExBoolean(false);
        } else {
            return (ExBoolean) getPropertyValue(DEBUG_SAMPLE_DATA_PROPERTY);
        }
    }

    public void setDebugSampleData(ExBoolean debugSampleData) {
        setPropertyValue(DEBUG_SAMPLE_DATA_PROPERTY, debugSampleData);
    }

    public boolean isEnabled() {
    	// Enabled unless a stored value says otherwise; updateEnabled is what writes that value.
    	if (!isPropertySet(ENABLED_PROPERTY))
    		return true;
    	else
    		return ((ExBoolean) getPropertyValue(ENABLED_PROPERTY)).getValue();
    }
    
    public void updateEnabled() {
    	// Does nothing until both ends are attached, so after the first attach call the stored
    	// flag keeps its old value.
    	if ((getSource() != null) && (getTarget() != null)) {
    		// For example, an enabled source into a disabled pass-through target gives true, while
    		// a disabled source gives false whatever the target is.
    		boolean isEnabled = getSource().isEnabled() && (getTarget().isEnabled() || getTarget().isPassThrough());
    		setPropertyValue(ENABLED_PROPERTY, new ExBoolean(isEnabled));
    	}
    }
    
    public boolean isPhaseEdge() {
        // Both ends must be attached, because both components are dereferenced. The result is true
        // when their phases differ by equals.
        return !getSource().getPhase().equals(getTarget().getPhase());
    }

    public String getDebugFileName() {
        // find debug directory
        String tmpFile = ETLGraph.getDebugDirectory();
        // Adds the platform separator only when it is missing: on Unix, /tmp becomes /tmp/, and
        // /tmp/ stays as it is.
        if(!tmpFile.endsWith(System.getProperty("file.separator"))) {
            tmpFile += System.getProperty("file.separator");
        }
        // build debug file name
        tmpFile += EdgeDebugUtils.getDebugFileName(0L, getId());
        return tmpFile;
    }

    // delete debug file if already exists
    private void deleteDebugFile() {
        final String tmpFileStr = getDebugFileName();
        if(tmpFileStr!=null) {
            final File tmpFile = new File(tmpFileStr);
            if(tmpFile.exists()) {
                // The boolean result of delete is not checked, so a file that cannot be removed
                // stays in place without any error.
                tmpFile.delete();
            }
        }
    }
    
    public Port getOutputPort() {
    	return sourcePort;
    }

    public ETLComponent getSource() {
    	return (sourcePort != null) ? sourcePort.getComponent() : null;
    }
    
	public void attachSource(Port sourcePort) {
		// Rejects a null port before any state changes.
		Assert.notNull(sourcePort,"attaching null source port");
	    this.sourcePort = sourcePort;
	    // A source port attached earlier is replaced without detachSource, so its setConnector is
	    // not cleared here.
	    sourcePort.setConnector(this);
	    
	    // The event carries no old or new value, so listeners must read the port back from the
	    // connector.
	    firePropertyChange(Connector.OUTPUT_PORT_PROPERTY, null, null);
	    updateEnabled();
	}
	
	public void detachSource() {
		// When no source is attached, only the event is fired.
		if (sourcePort != null) {
		    sourcePort.setConnector(null);
			sourcePort = null;
		}

		firePropertyChange(Connector.OUTPUT_PORT_PROPERTY, null, null);
	}

    public Port getInputPort() {
    	return targetPort;
    }
    
    public ETLComponent getTarget() {
    	return (targetPort != null) ? targetPort.getComponent() : null;
    }
	
	public void attachTarget(Port targetPort) {
		Assert.notNull(targetPort, "attaching null target port");
	    this.targetPort = targetPort;
	    targetPort.setConnector(this);
	    
	    firePropertyChange(Connector.INPUT_PORT_PROPERTY, null, null);
	    updateEnabled();
	}
	
	public void detachTarget() {
		if (targetPort != null) {
		    targetPort.setConnector(null);
			targetPort = null;
		}

		firePropertyChange(Connector.INPUT_PORT_PROPERTY, null, null);
	}

    /**
     * The source is attached first. updateEnabled writes the flag only during the second call,
     * once both ends exist.
     */
    public void connect(Port sourcePort, Port targetPort) {
    	attachSource(sourcePort);
    	attachTarget(targetPort);
    }
    
	/**
	 * Returns the bendpoint at index.
	 * 
	 * @param index
	 *            the index for which the bendpoint is required
	 * @return the corresponding bendpoint
	 */
	public Bendpoint getBendpoints(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
		return bendpointList.get(index);
	}

	/**
	 * Returns the number of bendpoints for this Connection.
	 * 
	 * @return the number of bendpoints
	 */
	public int getBendpointsCount() {
		return bendpointList.size();
	}

	/**
	 * @return An Iterator over the Bendpoints
	 */
	public Iterator<Bendpoint> bendpoints() {
		// Iterates the live list. Removing through this iterator fires no BENDPOINTS_PROPERTY
		// event, and changing the list during iteration throws ConcurrentModificationException.
		return bendpointList.iterator();
	}

	/**
	 * Adds the specified bendpoint to the end of the list.
	 * 
	 * @param point
	 *            the new bendpoint to add
	 */
	public void addBendpoint(Bendpoint point) {
		bendpointList.add(point);
        firePropertyChange(BENDPOINTS_PROPERTY, null, null);
	}

	/**
	 * Adds the specified bendpoint to the index position.
	 * 
	 * @param index
	 *            index where the bendpoint should be added
	 * @param point
	 *            the new bendpoint to add
	 */
	public void addBendpoint(int index, Bendpoint point) {
		// index may range from 0 to the current count; inserting at the count appends.
		bendpointList.add(index, point);
        firePropertyChange(BENDPOINTS_PROPERTY, null, null);
	}

	/**
	 * Removes the bendpoint at index from the list.
	 * 
	 * @param index
	 *            the index where the bendpoint should be removed
	 */
	public void removeBendpoint(int index) {
		bendpointList.remove(index);
        firePropertyChange(BENDPOINTS_PROPERTY, null, null);
	}

	/**
	 * Replaces the bendpoint at the specified index on this connection.
	 * 
	 * @param index
	 *            the index of the bendpoint to replace
	 * @param point
	 *            the new bendpoint
	 */
	public void setBendpoint(int index, Bendpoint point) {
		bendpointList.set(index, point);
        firePropertyChange(BENDPOINTS_PROPERTY, null, null);
	}

	/**
	 * Replaces the current bendpoints with all Bendpoints from the specified
	 * collection.
	 * 
	 * @param points
	 *            A collection of Bendpoints to use
	 */
	public void setBendpoints(Collection<Bendpoint> points) {
		// The list is cleared first, so a null collection throws in addAll and leaves the
		// connector with no bendpoints.
		bendpointList.clear();
		bendpointList.addAll(points);
        firePropertyChange(BENDPOINTS_PROPERTY, null, null);
	}

	public boolean hasFirstYLock() {
		return yLocks[0] != null;
	}

	public boolean hasSecondYLock() {
		return yLocks[1] != null;
	}

	public boolean hasXLock() {
		return xLock != null;
	}

	public void setFirstYLock(Integer i) {
		yLocks[0] = i;
	}

	public void setSecondYLock(Integer i) {
		yLocks[1] = i;
	}

	public void setXLock(Integer i) {
		xLock = i;
	}

	public Integer getFirstYLock() {
		return yLocks[0];
	}

	public Integer getSecondYLock() {
		return yLocks[1];
	}

	public Integer getXLock() {
		return xLock;
	}

    @Override
	public ETLGraph getGraph() {
    	// The target's graph is preferred, and the source's graph is the fallback; the result is
    	// null when neither port is attached.
    	ETLGraph graph = getPortGraph(targetPort);
    	return (graph != null) ? graph : getPortGraph(sourcePort);
	}

	private ETLGraph getPortGraph(Port port) {
		if (port == null) {
			return null;
		} else {
			// An attached port must have a component, because getGraph is called on it.
			return port.getComponent().getGraph();
		}
	}
	
	@Override
	public void setGraph(ETLGraph graph) {
		// The graph comes only from the ports, so any call here goes to Assert.fail.
		Assert.fail();
	}
	
	@Override
	public Object getPropertyValue(Object propName) {
		// Port properties are not stored: each read computes a label for the currently attached
		// port through PortLabelProvider.
		if (IN_PORT_PROPERTY.equals(propName)) {
			return getPortLabel(getInputPort());
		} else if (OUT_PORT_PROPERTY.equals(propName)) {
			return getPortLabel(getOutputPort());
		} else {
	        return super.getPropertyValue(propName);
		}
	}

	private String getPortLabel(Port port) {
		return PortLabelProvider.getLabel(port);
	}
	
	@Override
	public Iterator properties() {
		// These six names are listed first, followed by whatever ElementBase's properties iterator
		// yields.
		return new CompoundIterator(new String[] { METADATA_PROPERTY,
				DEBUG_MODE_PROPERTY,
		        FAST_PROPAGATE,
		        IN_PORT_PROPERTY, OUT_PORT_PROPERTY,
		        ROUTER_PROPERTY }, super.properties());
	}

	public boolean routerSet() {
		return isPropertySet(ROUTER_PROPERTY);
	}

	public String getRouter() {
		// toString is called on the stored value, so a null value throws here; routerSet tells
		// whether a router is stored.
		return getPropertyValue(ROUTER_PROPERTY).toString();
	}

	public void setRouter(ExString s) {
		setPropertyValue(ROUTER_PROPERTY, s);
	}
}
