/*
 * Clones selected graph elements into a graph and rebuilds the connections among the cloned
 * components. Callers first pass each original and its target bounds to addElement, which makes
 * the copy and records original-to-copy pairs for components. execute then adds notes and
 * components through one compound of add and create commands, and afterwards copies each connector
 * whose two ends were both cloned, attaching the copy to matching free ports on the new
 * components. Undo and redo act only on that compound.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.Port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * A command to clone the given elements and to reconnect the cloned components.
 *
 */
public class GraphCloneCommand extends Command {

    /**
     * Copies in the order they were added; execute creates them in this order.
     */
    private final List<ElementBase> copiedElements;
    private final Map<ElementBase, Rectangle> newBounds;
    
    /**
     * Maps each original component to its copy, so execute can tell whether both ends of a
     * connector were cloned and find their counterparts.
     */
    private final Map<ETLComponent, ETLComponent> componentMapping;
    
    private ETLGraph graph;
    private CompoundCommand compoundCommand;

    public GraphCloneCommand(ETLGraph graph) {
        super("Clone"); //$NON-NLS-1$
        this.copiedElements = new ArrayList<ElementBase>();
        this.newBounds = new HashMap<ElementBase, Rectangle>();
        this.componentMapping = new HashMap<ETLComponent, ETLComponent>();
        this.graph = graph;
    }

    public void addElement(ElementBase originalElement, Rectangle bounds) {
        ElementBase copy = originalElement.createCopy();
        // The copy takes the original's graph here, before it is added to the graph given to the
        // constructor.
        copy.setGraph(originalElement.getGraph());
        copiedElements.add(copy);
        newBounds.put(copy, bounds);
        
        // Notes are not mapped, since only components' connectors are rebuilt.
        if (copy instanceof ETLComponent) {
            componentMapping.put((ETLComponent)originalElement, (ETLComponent)copy);
        }
    }

    @Override
    public void execute() {
        compoundCommand = new CompoundCommand();
        
        for (ElementBase element : copiedElements) {
            // An element that is neither a note nor a component is copied but never added to the
            // graph.
            if (element instanceof Note) { 
                AddNoteCommand createNodeCommand = new AddNoteCommand();
                createNodeCommand.setNote((Note) element);
                createNodeCommand.setGraph(graph);
                createNodeCommand.setBounds(newBounds.get(element));
                compoundCommand.add(createNodeCommand);
            } else if (element instanceof ETLComponent) {
                CreateComponentCommand createComponent = new CreateComponentCommand();
                createComponent.setComponent((ETLComponent) element);
                createComponent.setGraph(graph);
                createComponent.setBounds(newBounds.get(element));
                compoundCommand.add(createComponent);
            }
        }
        
        // All copies must be in the graph before the loop below, which looks up ports on them.
        compoundCommand.execute();
        
        // connect all cloned components according to their mapping
        for (ETLComponent originalComponent : componentMapping.keySet()) {
            // Only output connectors are walked, so each connector is visited once, from its
            // source component.
            for (Connector connector : originalComponent.getOutputConnectors()) {
                ETLComponent sourceComponent = componentMapping.get(connector.getOutputPort().getComponent());
                ETLComponent targetComponent = componentMapping.get(connector.getInputPort().getComponent());
                
                // A connector with an end outside the selection is dropped.
                if (sourceComponent != null && targetComponent != null) {
                    // both ends belong to the selection, add connection with the same ports
                    Connector connectorCopy = (Connector) connector.createCopy();
                    // The copy's port is picked by matching the original port's descriptor among
                    // ports with no connector yet; these attachments happen outside the compound
                    // command.
                    connectorCopy.attachSource(findUnconnectedPort(sourceComponent.getOutputPorts(), connector.getOutputPort()));
                    connectorCopy.attachTarget(findUnconnectedPort(targetComponent.getInputPorts(), connector.getInputPort()));
                }
            }
        }
        
    }

    /**
     * Depends on execute having built the compound; the connector wiring is not replayed here.
     */
    public void redo() {
        compoundCommand.redo();
    }

    @Override
    public void undo() {
        compoundCommand.undo();
    }

    /**
     * @return first port with the same port descriptor as the original port that doesn't have any associated edge 
     */
    private Port findUnconnectedPort(List<Port> ports, Port originalSourcePort) {
        // First match in list order wins; null is returned when no free port shares the
        // descriptor.
        for (Port candidate : ports) {
            if (candidate.getConnector() == null
                    && originalSourcePort.getPortDescriptor().equals(candidate.getPortDescriptor())) {
                return candidate;
            }
        }
        return null; 
    }
}
