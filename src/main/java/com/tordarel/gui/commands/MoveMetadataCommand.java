/*
 * Moves a metadata element or metadata group under another parent group, and undo moves it back.
 * The target parent is picked in the constructor from the edit part it was dropped on, and the old
 * parent is recorded there too. Execute, redo and undo all go through one routine. That routine
 * detaches the element, takes it out of the graph's list, sets the chosen parent, reattaches it
 * and adds it back to the graph.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

/**
 * Move command moves a metadata element or a metadata group into another parent.
 */
public class MoveMetadataCommand extends Command {
	private static final TextResource TITLE = GraphEditor.getResources().createText(
			"MoveMetaElementCommand.Title", "Move");
	
	private ETLGraph graph; 
	private com.tordarel.gui.model.MetaElement element;
	private ElementGroup newParent;
	private ElementGroup oldParent;

	public MoveMetadataCommand(ETLGraph graph, com.tordarel.gui.model.MetaElement element, EditPart insertionPoint) {
		super(TITLE.toString());
		this.graph = graph;
		this.element = element;
		// The old parent is read at construction rather than at execute, so undo returns the
		// element to the parent it had when the command was built.
		this.oldParent = element.getParent();
		
		// On a connector edit part, its model is the group. On a metadata tree item, the item's
		// parent is used, so the element becomes its sibling. A group tree part gives a null
		// parent. Any other edit part leaves newParent null when assertions are disabled.
		if (insertionPoint instanceof ConnectorEditPart2)
			this.newParent = (ElementGroup)insertionPoint.getModel(); 
		else if (insertionPoint instanceof MetadataTreeEditPart)
			this.newParent = ((com.tordarel.gui.model.MetaElement)insertionPoint.getModel()).getParent(); 
		else if (insertionPoint instanceof MetadataTreeGroupEditPart)
			this.newParent = null; 
		else
			assert(false);
	}

	@Override
	public void execute() {
		moveElement(false);
	}

	@Override
	public void redo() {
		moveElement(false);
	}

	@Override
	public void undo() {
		moveElement(true);
	}
	
	private void moveElement(boolean undo) {
		if (element instanceof GraphMetadata) {
			GraphMetadata meta = (GraphMetadata)element;
			// Detaching happens before setParent so the element leaves the group it is in now;
			// attachToParent then links it to the parent just set.
			meta.detachFromParent();    //remove from old dest
			graph.getMetadata().remove(meta);
			meta.setParent(undo ? oldParent : newParent);
			meta.attachToParent();      //attach it to its new parent
			graph.addElement(meta);     //add to graph
		} else if (element instanceof ElementGroup) {
			ElementGroup group = (ElementGroup)element;
  			group.detachFromParent();    //remove from old dest
  			graph.getMetadataGroups().remove(group);
			group.setParent(undo ? oldParent : newParent);
			group.attachToParent();      //attach it to its new parent
			graph.addElement(group);     //add to graph
		} else
			Assert.fail("Unknown graph element");
	}
}
