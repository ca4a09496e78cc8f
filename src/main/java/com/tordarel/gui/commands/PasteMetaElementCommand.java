package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphMetadata;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;

/**
 * Paste command moves connectors and meta elements from src graph to dest graph. The elements are removed from
 * src graph first and then added to dest graph.
 * 
 */
public class PasteMetaElementCommand extends Command {
	private static final TextResource TITLE = GraphEditor.getResources().createText(
			"PasteMetaElementCommand.Title", "Paste");
	
	private ETLGraph destGraph;
	private ETLGraph srcGraph;
	private ElementBase[] elements;
	private ElementGroup insertionParent;

	public PasteMetaElementCommand(ETLGraph destGraph, ETLGraph srcGraph, AbstractEditPart insertionPoint) {
		super(TITLE.toString());
		this.destGraph = destGraph;
		this.srcGraph = srcGraph;
		
		// A connector edit part's model is used directly as the group the pasted elements go into;
		// a metadata node contributes its parent; anything else places them at top level.
		if (insertionPoint instanceof ConnectorEditPart2)
			this.insertionParent = (ElementGroup)insertionPoint.getModel(); 
		else if (insertionPoint instanceof MetadataTreeEditPart)
			this.insertionParent = ((GraphMetadata)insertionPoint.getModel()).getParent(); 
		else if (insertionPoint instanceof MetadataTreeGroupEditPart)
			this.insertionParent = null; 
		else 
			this.insertionParent = null;
	}

	@Override
	public void execute() {
		// Extraction happens only in execute, because it removes elements from the source graph;
		// redo reuses the extracted array.
		elements = extractElements(srcGraph); //remove selected elements from src graph
		redo();
	}

	@Override
	public void redo() {
		//transfer elements to dest graph
		for(int i = 0; i < elements.length; i++) {
			// Connectors keep their graph; only meta elements are reassigned to the destination
			// graph before all elements are added.
			if (!(elements[i] instanceof Connector))
				elements[i].setGraph(destGraph);
		}
		for(int i = 0; i < elements.length; i++) {
			destGraph.addElement(elements[i]);
		}
	}

	@Override
	public void undo() {
		// Undo only removes from the destination; the elements are not returned to the source
		// graph.
		for(int i = 0; i < elements.length; i++) {
			destGraph.removeElement(elements[i]);
		}
	}

	public ElementBase[] getElements() {
		return elements;
	}

	public ETLGraph getDestGraph() {
		return destGraph;
	}
	
	/**
	 * Removes connectors and parentless meta elements from the given graph. The meta elements are attached
	 * to the insertion parent.
	 * 
	 * @return array of removed elements, connectors first
	 */
	@SuppressWarnings("unchecked")
	private ElementBase[] extractElements(ETLGraph graph) {
		ArrayList<ElementBase> connectors = new ArrayList<ElementBase>();  
		ArrayList<ElementBase> metaElements = new ArrayList<ElementBase>();
		
		for (Iterator<ElementBase> it = graph.elements(); it.hasNext(); ) {
			ElementBase eb = it.next();
			if (eb instanceof Connector)    
				connectors.add(eb);
			else if (eb instanceof com.tordarel.gui.model.MetaElement && ((com.tordarel.gui.model.MetaElement)eb).getParent() == null) {
				((com.tordarel.gui.model.MetaElement)eb).setParent(insertionParent);
				((com.tordarel.gui.model.MetaElement)eb).attachToParent();
				metaElements.add(eb);
			}
		}
		// Connectors are put first, so the returned array and the order of adding to the
		// destination start with connectors.
		metaElements.addAll(0, connectors);
		ElementBase ret[] = metaElements.toArray(new ElementBase[metaElements.size()]);
		// Removal from the graph happens after the iteration, so the graph's element iterator is
		// not changed while in use.
		for(int i = 0; i < ret.length; i++) {
			graph.removeElement(ret[i]);
		}
		return ret;
	}
}
