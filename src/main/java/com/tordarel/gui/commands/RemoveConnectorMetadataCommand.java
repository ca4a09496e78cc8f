/*
 * Clears the metadata ID from each connector in a graph that refers to a given metadata, and can
 * put it back. execute scans every component's input and output connectors and collects the
 * cleared ones in a set; undo and redo then work on that set alone without rescanning the graph.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.commands.Command;

/**
 * Command for removing metadataId from connectors.
 */
public class RemoveConnectorMetadataCommand extends Command {
    
    private final ETLGraph graph;
    private final GraphMetadata metadata;
    /**
     * Each connector is reached from both of its ends, but once the first pass clears its ID the
     * second no longer matches it.
     */
    private final Set<Connector> affectedConnectors = new HashSet<Connector>();
    
    public RemoveConnectorMetadataCommand(ETLGraph graph, GraphMetadata metadata) {
        this.graph = graph;
        this.metadata = metadata;
    }
    
    @Override
    public void execute() {
        List<ETLComponent> components = graph.getComponents();
        for (ETLComponent component : components) {
            List<Connector> inputConnectors = component.getInputConnectors();
            List<Connector> outputConnectors = component.getOutputConnectors();

            Set<Connector> affectedInputEdges = detachMetadata(inputConnectors);
            affectedConnectors.addAll(affectedInputEdges);
            
            Set<Connector> affectedOutputEdges = detachMetadata(outputConnectors);
            affectedConnectors.addAll(affectedOutputEdges);
        }
    }

    /**
     * @return subset of given connectors which the metadata has been detached from.
     */
    private Set<Connector> detachMetadata(Collection<Connector> connectors) {
        Set<Connector> affectedEdges = new HashSet<Connector>();
        
        java.lang.String metedataToRemoveId = metadata.getId();
        for (Connector connector : connectors) {
            // Connectors with no ID, or with an ID holding a null value, are skipped; the match is
            // against the metadata's ID read at the start of this call.
            if (connector.getMetadataId() != null && connector.getMetadataId().getValue() != null && connector.getMetadataId().getValue().equals(metedataToRemoveId)) {
                connector.setMetadataId(null);
                affectedEdges.add(connector);
            }
        }
        
        return affectedEdges;
    }

    @Override
    public void redo() {
        // Runs the same filter over the saved set, so only connectors that again carry the
        // metadata's ID are cleared.
        detachMetadata(affectedConnectors);
    }

    @Override
    public void undo() {
        for (Connector connector : affectedConnectors) {
            // A new ExString is built for each connector from the metadata's ID at undo time.
            ExString metadataId = new ExString(metadata.getId());
            connector.setMetadataId(metadataId);
        }
    }

}
