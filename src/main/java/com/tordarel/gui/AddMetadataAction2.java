package com.tordarel.gui;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.ConnectorMetadataCommand;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding a metadata to model.
 * 
 */

public class AddMetadataAction2 extends SelectionAction {

	private GraphMetadata metadata;
	
	private boolean external;
	
	private ETLGraph graph;
	
	private Connector connector;
	
	public AddMetadataAction2(IWorkbenchPart part, boolean external, GraphMetadata newMetadata, ETLGraph graph, Connector connector) {
		super(part);
		this.external = external;
		this.metadata = newMetadata;
		this.graph = graph;
		this.connector = connector;
	}
	
	/**
	 * Always enabled, whatever the current selection is.
	 */
	@Override
	protected boolean calculateEnabled() {
		
		return true;
	}

	@Override
    public void run() {
		
		// External metadata is not added to the graph, so run() does nothing for it.
		if (!external) {
            GraphMetadata newGraphMetadata = this.metadata;
            AddElementCommand addCmd = new AddElementCommand();
            addCmd.setElement(newGraphMetadata);
            addCmd.setGraph(this.graph);
            // The add and the connector's metadata both go through the command stack, so undo
            // gives the connector back its former metadata before it removes this one from the graph.
            execute(addCmd);
            if (this.connector != null) {
            	execute(new ConnectorMetadataCommand(new Connector[] { this.connector }, newGraphMetadata));
            }
		}
		
	}
}
