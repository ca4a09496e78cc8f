package com.tordarel.gui;

import com.tordarel.gui.commands.AddConnectorCommand;
import com.tordarel.gui.commands.ConnectorMetadataCommand;
import com.tordarel.gui.commands.CreateComponentCommand;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Utility class that handles connecting from output ports.
 * 
 */
public class OutputPortConnector {

    private static final String ADD_OUTPUT_PORT_LABEL = "Add output port"; //$NON-NLS-1$
    
    private Port port;

    /**
     * True only when metadata was assigned to a port that had no connector, which is what allows
     * adding a new port.
     */
    private boolean metadataSet = false;

    private boolean metadataAssigned = false;

    private GraphMetadata metadata;

    private ETLComponent component;

    private PortList portGroup;

    public OutputPortConnector(Port port, ETLComponent component, PortList portGroup) {
        this.port = port;
        this.component = component;
        this.portGroup = portGroup;
    }

    public String getPortName() {
        return port.getName();
    }

    public boolean isInput() {
        return port.isInput();
    }

    public boolean hasConnector() {
        return port != null && port.getConnector() != null;
    }

    public Port getPort() {
        return port;
    }

    public PortList getPortGroup() {
        return portGroup;
    }

    /**
     * Assigned metadata, even when null, takes precedence over the metadata of the existing
     * connector.
     */
    public GraphMetadata getMetadata() {
        if (metadataAssigned)
            return metadata;
        if (hasConnector())
            return port.getConnector().getMetadata();
        return null;
    }

    /**
     * For a port without a connector, non-null metadata marks the port as addable and adds a
     * placeholder port to the group; for a connected port only the stored value changes.
     */
    public void setMetadata(GraphMetadata metadata) {
        this.metadata = metadata;
        metadataAssigned = true;
        if (!hasConnector()) {
            metadataSet = (metadata != null);
            if (metadata != null) {
                portGroup.addPlaceholderPort();
            }
        }
    }

    /**
     * Adding a port needs an owning component and metadata set on a port that had no connector.
     */
    protected boolean canAddPort() {
        return component != null && metadataSet;
    }

    /**
     * @return true if metadata has been assigned to a port that already
     *         has a connector, i.e., there is no physical port to be added
     */
    private boolean hasAssignedConnector() {
        return port != null && metadataAssigned && hasConnector();
    }

    public boolean isConnectable() {
        return canAddPort() || hasAssignedConnector();
    }

    /**
     * Creates a command that represents the user's action of assigning metadata
     * to a port. For a not-yet-existing port it looks at {@link #metadata} and
     * {@link #component} and
     * <ul>
     * <li> adds a Generator or Trash component to the graph unless a dummy component is given
     * <li> connects it by a {@link Connector} with correct metadata
     * </ul>
     * 
     * @return a command capable of doing all this, or null if nothing can be connected
     */
    public Command createCommand(ETLComponent dummyComponent) {

        if (!isConnectable())
            return null;
        // A new port takes precedence; otherwise only the metadata of the existing connector is
        // changed.
        if (canAddPort()) {
            return buildPortCommand(dummyComponent);
        }
        return createTransientCommand();
    }

    /**
     * Builds one undoable command that creates a generator for input groups or a trash component
     * for output groups, unless a dummy is given, and connects it to the component.
     */
    private Command buildPortCommand(ETLComponent dummyComponent) {
        CompoundCommand compound = new CompoundCommand(ADD_OUTPUT_PORT_LABEL);
        
        ETLGraph graph = component.getGraph();

        // create dummy component
        if(dummyComponent == null) {
            ETLComponentDescriptor dummyDescriptor;
            if (portGroup.isInput()) {
                dummyDescriptor = ComponentRegistry.getInstance().getDescriptor("DATA_GENERATOR");
            }
            else {
                dummyDescriptor = ComponentRegistry.getInstance().getDescriptor("TRASH");
            }
            dummyComponent = new ETLComponent(dummyDescriptor);
            // Ids are derived from the upper-cased component name plus "0" and made unique within
            // the graph.
            dummyComponent.setId(graph.getUniqueId(dummyComponent.getName().toString().toUpperCase()+"0")); //$NON-NLS-1$
        
            CreateComponentCommand createCommand = new CreateComponentCommand();
            createCommand.setComponent(dummyComponent);
            createCommand.setGraph(graph);
            Rectangle rect = new Rectangle(component.getLocation(), component.getSize());
            // Places the new component offset by half the component's size from its top-left
            // corner.
            rect.translate(component.getSize().width/2, component.getSize().height/2);
            createCommand.setBounds(rect);
            compound.add(createCommand);
        }
        
        // append connector
        AddConnectorCommand connectorCommand = new AddConnectorCommand();
        Connector connector = graph.createConnector();
        if (metadata != null)
            connector.setMetadata(metadata);
        connectorCommand.setConnector(connector);
        // Input groups are fed from the dummy; output groups feed into the dummy, each using the
        // first free port on each side.
        if (portGroup.isInput()) {
            connectorCommand.setSourceComponent(dummyComponent);
            connectorCommand.setOutputPortName(dummyComponent.getFreeOutputPort().getName());
            connectorCommand.setTargetComponent(component);
            connectorCommand.setInputPortName(component.getFreeInputPort().getName());
        }
        else {
            connectorCommand.setSourceComponent(component);
            connectorCommand.setOutputPortName(component.getFreeOutputPort().getName());
            connectorCommand.setTargetComponent(dummyComponent);
            connectorCommand.setInputPortName(dummyComponent.getFreeInputPort().getName());
        }
        compound.add(connectorCommand);
        return compound;
    }

    private Command createTransientCommand() {
        // Changes only the metadata of the port's existing connector.
        return new ConnectorMetadataCommand(new Connector[] { port.getConnector() }, metadata);
    }

}
