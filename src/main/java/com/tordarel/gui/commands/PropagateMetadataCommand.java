package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * This command is intended to propagate metadata from a selected edge to all
 * pass-through 'children' connected to the edge. The command differs for empty edges
 * and edges which already have metadata assigned (user prompt is displayed in the latter case 
 * asking for whether to overwrite all edges or just empty ones). Undo and Redo of the command
 * is implemented.
 */
public class PropagateMetadataCommand extends Command{

	private static final TextResource TITLE = GraphEditor.getResources()
    .createText("MetadataPropagateCommand.Title", "Propagate metadata");
	
	private final Connector[] connectors;
   	// maps propagated connectors to the metadata assigned to them
	private final Map propagatedMetadata;
	// maps propagated connectors to the metadata they had before propagation
	private final Map originalMetadata;
	
	/**
	 * Create the metadata propagate command.
	 * @param connectors 
	 */
	public PropagateMetadataCommand(Connector[] connectors) {
		super(TITLE.toString());
		this.connectors = connectors;
		propagatedMetadata = new HashMap();
		originalMetadata = new HashMap();
        
	}

    /**
     * Shows the overwrite prompt only when some edge below a selected connector already has
     * metadata. When every path is empty, allEdges stays false and the loop fills empty edges
     * only.
     */
    public void execute() {
    	boolean allEdges = false;
    	boolean pathEmpty = false;
		
    	pathEmpty = arePathsEmpty(connectors);
    	
        if(!pathEmpty) {
    		String [] options = {"All edges", "Just empty edges", "Cancel"};
    		// Button indices follow the order of options: 0 overwrites all edges, 1 fills only
    		// empty edges, 2 cancels. Cancel is also the default button.
    		int response = new MessageDialog(
    				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
    				"Propagate Metadata", null,
    				"Would you like to overwrite edges containing metadata?",
    				MessageDialog.QUESTION, options, 2).open();
    		
    		switch(response) {
    		case 0: allEdges = true;
    			break;
    		case 1: allEdges = false;
    			break;
    		// Cancel
    		case 2:
    			return;
    		// Any other response, such as the dialog being closed, falls through with allEdges
    		// false and still propagates, to empty edges only.
    		default:
    			break;
    		}
    	}
        
        for (int i = 0; i < connectors.length; i++) {
        	GraphMetadata metadataToPropagate = connectors[i].getMetadata();
        	propagateMetadata(connectors[i], metadataToPropagate, allEdges);
        }
    }
    
    // propagate metadata using a recursive traversal algorithm all pass-through
    // children connected with a passed on connector. If the 'allEdges' parameter
    // is set to false, an edge will be overwritten only if empty.
    private void propagateMetadata(Connector connector, GraphMetadata metadataToPropagate, boolean allEdges) {
    	Iterator it;
    	
    	ETLComponent target = connector.getTarget();
    	if(target != null && target.getComponentDescriptor().isPassThrough()) {
			it = target.getOutputConnectors().iterator();
			while(it.hasNext()) {
				Connector conn = (Connector) it.next();
					if (conn.getMetadata() == null || allEdges) {
					//connectors that were propagated are stored for undo and redo
					if (!originalMetadata.containsKey(conn))
						originalMetadata.put(conn, conn.getMetadata());
					propagatedMetadata.put(conn, metadataToPropagate);
					conn.setMetadata(metadataToPropagate);
					propagateMetadata(conn, metadataToPropagate, allEdges);
				}
			}
    	}
    }
    
    // check whether the pass-through paths of all given connectors are empty.
    private boolean arePathsEmpty(Connector[] connectors) {
		boolean emptyPath = true;

		for(int i = 0; i < connectors.length; i++) {
			emptyPath = isPathEmpty(connectors[i]);
			if(!emptyPath)
				return false;
		}			
		return true;
	}
    
    // traverse down the pass-through tree and check whether there is a non-empty edge.
	private boolean isPathEmpty(Connector connector) {
   		Iterator it;
    	ETLComponent target = connector.getTarget();
    	if (target != null && target.getComponentDescriptor().isPassThrough()) {
    		boolean emptyPath = true;
    		
    		it = target.getOutputConnectors().iterator();
    		while (it.hasNext()) {
    			Connector conn = (Connector) it.next();
    			if (conn.getMetadata() != null) 
    				return false;	 										
    			emptyPath = isPathEmpty(conn);
    			if(!emptyPath)
    				return false;
    		}		
    	}
    	return true;
	}

    public void redo(){
        Iterator it = propagatedMetadata.keySet().iterator();
        Connector conn;
        while(it.hasNext()){
            conn = (Connector) it.next();
            conn.setMetadata((GraphMetadata)propagatedMetadata.get(conn));
        }
    }

    /**
     * Undo restores every propagated edge to the metadata it had before propagation.
     */
    public void undo(){
        Iterator it = propagatedMetadata.keySet().iterator();
        Connector conn;
        while(it.hasNext()){
            conn = (Connector) it.next();
            conn.setMetadata((GraphMetadata)originalMetadata.get(conn));
        }
    }	

}
