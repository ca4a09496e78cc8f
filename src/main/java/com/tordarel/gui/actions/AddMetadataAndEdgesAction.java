/*
 * Adds one metadata object to a graph and assigns it to the given connectors within a single
 * compound command, so one undo reverts both. The graph, metadata and edges are fixed at
 * construction, and calculateEnabled() always returns true.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.ConnectorMetadataCommand;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds the given metadata to the graph and assigns it to the given edges
 * 
 */
public class AddMetadataAndEdgesAction extends WorkbenchPartAction {

	private final ETLGraph graph;
	
	private final GraphMetadata metadata;
	
	private final List<Connector> edges;

    public AddMetadataAndEdgesAction(IWorkbenchPart part, ETLGraph graph, GraphMetadata metadata, List<Connector> edges) {
        super(part);
        this.graph = graph;
        this.metadata = metadata;
        this.edges = edges;
    }

    protected boolean calculateEnabled() {
        return true;
    }

    public void run() {
    	
        CompoundCommand command = new CompoundCommand();
        
        AddElementCommand addMetadataCmd = new AddElementCommand();
        addMetadataCmd.setElement(metadata);
        addMetadataCmd.setGraph(graph);
        
        command.add(addMetadataCmd);
        // The metadata is added before it is assigned, and the edge list is copied into an array
        // for the assignment command.
        command.add(new ConnectorMetadataCommand(edges.toArray(new Connector[edges.size()]), metadata));
        
        execute(command);
    }
    
}
