/*
 * Removes one element from its ETLGraph as an undoable command, choosing which graph collection to
 * edit from the element's runtime type. setElement must be called first: it rejects an element
 * that has no graph and stores that graph in g, which all three operations use. Execute and redo
 * run the same type dispatch. For metadata and metadata groups, they detach the element from its
 * parent before removing it. Undo reattaches such elements to their parent and then re-adds each
 * element to its matching collection.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ComponentGroup;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.Note;

import org.eclipse.gef.commands.Command;

public class DeleteElementCommand extends Command {

	/**
	 * Delete element command title
	 */
	private static final TextResource title = GraphEditor.getResources().createText(
			"DeleteElementCommand.Title", "Delete element");

	private ElementBase element;
	/**
	 * Graph captured in setElement; execute, redo and undo all edit this graph rather than asking
	 * the element again.
	 */
	private ETLGraph g;

	public DeleteElementCommand() {
		super(title.toString());
	}
	
	public void setElement(ElementBase value) {
		element = value;
		// Assert.notNull fails when the element has no graph, so g is only set for an element that
		// belongs to one.
		Assert.notNull(element.getGraph(),"Element must be part of an ETLGraph");
		g = element.getGraph();
	}
	
	public ElementBase getElement() {
		return element;
	}

	@Override
	public void execute() {
		if (element instanceof GraphMetadata) {
			GraphMetadata meta = (GraphMetadata)element;
			// Only metadata with a parent is detached. Undo calls getParent again to decide
			// whether to reattach, so reattachment depends on getParent still returning the parent
			// after detachFromParent.
			if (meta.getParent() != null) {
				meta.detachFromParent();
			}
			g.getMetadata().remove(meta);
		}
		else if (element instanceof ElementGroup) {
			ElementGroup dir = (ElementGroup)element;
			if (dir.getParent() != null) {
				dir.detachFromParent();
			}
			g.getMetadataGroups().remove(dir);
		}
		else if (element instanceof Connection) {
			g.getConnections().remove((Connection)element);
		}
		else if (element instanceof GraphParameter) {
			g.getGraphParameters().remove((GraphParameter)element);
		}
		else if (element instanceof GraphSequence) {
			g.getSequences().remove((GraphSequence)element);
		}
		else if (element instanceof LookupTable) {
			g.getLookupTables().remove((LookupTable)element);
		}
		else if (element instanceof Note) {
			g.getNotes().remove((Note)element);
		}
		else if (element instanceof ComponentGroup) {
			g.getComponentGroups().remove((ComponentGroup)element);
		}
		else if (element instanceof GraphDictEntry) {
			g.getDictionary().remove((GraphDictEntry)element);
		}
		else {
			// Any other ElementBase subtype reaches Assert.fail. A new deletable type therefore
			// needs a branch here, in redo and in undo.
			Assert.fail("Unknown graph element");
		}
	}
	
	/**
	 * Repeats execute's type dispatch branch for branch, so a change to one branch must be copied
	 * to the other.
	 */
	public void redo() {
		if (element instanceof GraphMetadata) {
			GraphMetadata meta = (GraphMetadata)element;
			if (meta.getParent() != null) {
				meta.detachFromParent();
			}			
			g.getMetadata().remove(meta);
		}
		else if (element instanceof ElementGroup) {
			ElementGroup dir = (ElementGroup)element;
			if (dir.getParent() != null) {
				dir.detachFromParent();
			}
			g.getMetadataGroups().remove(dir);
		}
		else if (element instanceof Connection) {
			g.getConnections().remove((Connection)element);
		}
		else if (element instanceof GraphParameter) {
			g.getGraphParameters().remove((GraphParameter)element);
		}
		else if (element instanceof GraphSequence) {
			g.getSequences().remove((GraphSequence)element);
		}
		else if (element instanceof LookupTable) {
			g.getLookupTables().remove((LookupTable)element);
		}
		else if (element instanceof Note) {
			g.getNotes().remove((Note)element);
		}
		else if (element instanceof ComponentGroup) {
			g.getComponentGroups().remove((ComponentGroup)element);
		}
		else if (element instanceof GraphDictEntry) {
			g.getDictionary().remove((GraphDictEntry)element);
		}
		else {
			Assert.fail("Unknown graph element");
		}
	}

	@Override
	public void undo() {
		if (element instanceof GraphMetadata) {
			GraphMetadata meta = (GraphMetadata)element;
			// Reattaching to the parent comes before re-adding to the graph collection, the
			// reverse of the order used in execute.
			if (meta.getParent() != null) {
				meta.attachToParent();
			}
			g.getMetadata().add(meta);
		}
		else if (element instanceof ElementGroup) {
			ElementGroup dir = (ElementGroup)element;
			if (dir.getParent() != null) {
				dir.attachToParent();
			}
			// Groups and dictionary entries are restored through the graph methods
			// addMetadataGroup and addDictEntry. The other types are added straight back to the
			// collection they were removed from.
			g.addMetadataGroup(dir);
		}
		else if (element instanceof Connection) {
			g.getConnections().add((Connection)element);
		}
		else if (element instanceof GraphParameter) {
			g.getGraphParameters().add((GraphParameter)element);
		}
		else if (element instanceof GraphSequence) {
			g.getSequences().add((GraphSequence)element);
		}
		else if (element instanceof LookupTable) {
			g.getLookupTables().add((LookupTable)element);
		}
		else if (element instanceof Note) {
			g.getNotes().add((Note)element);
		}
		else if (element instanceof ComponentGroup) {
			g.getComponentGroups().add((ComponentGroup)element);
		}
		else if (element instanceof GraphDictEntry) {
			g.addDictEntry((GraphDictEntry)element);
		}
		else {
			Assert.fail("Unknown graph element");
		}
	}

}
