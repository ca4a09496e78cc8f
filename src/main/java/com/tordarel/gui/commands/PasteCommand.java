package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.Locatable;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Control;

/**
 * Command for pasting a copied set of elements from a source {@link ETLGraph}
 * into a destination {@link ETLGraph}
 */
public class PasteCommand extends Command {

	private static final TextResource TITLE = GraphEditor.getResources()
			.createText("PasteCommand.Title", "Paste");
	
	private ETLGraph destGraph;
	private ETLGraph srcGraph;
	// pasted elements
	private ElementBase[] elements;
	private boolean crossGraphPaste = false;
	
	/**
	 * Constructor.
	 */
	public PasteCommand(ETLGraph destGraph, ETLGraph srcGraph, boolean moreGraphs) {
		super(TITLE.toString());
		this.destGraph = destGraph;
		this.srcGraph = srcGraph;
		crossGraphPaste = moreGraphs;
	}
	public PasteCommand(ETLGraph destGraph, ETLGraph srcGraph) {
		this(destGraph, srcGraph, false);
	}

	/**
	 * Performs the command
	 */
	public void execute() {
		// Collecting elements also removes them from the source graph. The same array is reused by
		// redo and undo.
		elements = collectElements(srcGraph);
		
		positionElements(elements);
		
		redo();
	}
	
	public void redo() {
		// Connectors are not reparented here. Every other element is bound to the destination
		// graph before any is added.
		for(int i=0;i < elements.length;i++) {
			if (!(elements[i] instanceof Connector))
				elements[i].setGraph(destGraph);
		}

		for(int i=0;i < elements.length;i++) {
			destGraph.addElement(elements[i]);
		}
	}
	/**
	 * Undo the paste action
	 */
	public void undo() {
		for(int i=0;i < elements.length;i++) {
			destGraph.removeElement(elements[i]);
		}
	}

	public ElementBase[] getElements() {
		return elements;
	}

	
	/**
	 * Returns graph to which the components should be pasted
	 * 
	 * @return destination graph
	 */
	public ETLGraph getDestGraph() {
		return destGraph;
	}
	
	/**
	 * Collects all elements of the given graph, connectors first, and removes
	 * them from that graph.
	 */
	private ElementBase[] collectElements(ETLGraph graph) {
		// connectors go first, followed by all other elements
		
		ArrayList<ElementBase> connectors = new ArrayList<ElementBase>();
		ArrayList<ElementBase> others = new ArrayList<ElementBase>();
		Iterator<ElementBase> it = graph.elements();
		while (it.hasNext()) {
			ElementBase eb = it.next();
			if (eb instanceof Connector) {
				connectors.add(eb);
			}else {
				others.add(eb);
			}
		}
		others.addAll(0, connectors);
		
		ElementBase[] ret = others.toArray(new ElementBase[others.size()]);

		for(int i=0;i < ret.length;i++) {
			graph.removeElement(ret[i]);
		}
		
		return ret;
	}
	
	/**
	 * Moves the pasted elements into the middle of the visible space of the destination graph,
	 * or just shifts them when some of them is already visible.
	 * @param elements
	 */
	private void positionElements(ElementBase[] elements) {
		
		// If any Locatable element already lies strictly inside the viewport, or no FigureCanvas
		// is available, all elements are shifted by 10,10 instead of being centred.
		boolean justTranslate = false;
		// cross-graph just handled in translating to "the middle of visible space"
		if (!crossGraphPaste) {			
			// detect whether there is some newly-pasted element visible
			// in this case I'm not setting it's coordinates, I'm just adding some translation
			GraphicalViewer viewer = destGraph.getGraphEditor().getGraphicalViewer();
			Control control = viewer.getControl();
			FigureCanvas figureCanvas = null;
			if (control instanceof FigureCanvas) {
				figureCanvas = (FigureCanvas)control;
			}
				
			for (ElementBase element : elements) {
				if (element instanceof Locatable) {
					Locatable graphElement = (Locatable)element;
					Point p = graphElement.getLocation();
					if (figureCanvas == null
							|| p.x > figureCanvas.getViewport().getViewLocation().x && p.x < figureCanvas.getViewport().getSize().width +  figureCanvas.getViewport().getViewLocation().x &&
							p.y > figureCanvas.getViewport().getViewLocation().y && p.y < figureCanvas.getViewport().getSize().height +  figureCanvas.getViewport().getViewLocation().y) {
						justTranslate = true;
					}
				}
			}
		}
		
		// loop through copied to assign components values
		Point referencePoint = null;
		for (ElementBase element : elements) {
			if (element instanceof Locatable) {
				Locatable graphElement = (Locatable)element;
				Point p = graphElement.getLocation();
				Point currentElementPosition = p.getCopy();

				// the first located element is the reference point for keeping relative offsets
				if (referencePoint == null) referencePoint = p.getCopy();

				GraphicalViewer viewer = destGraph.getGraphEditor().getGraphicalViewer();
				Control control = viewer.getControl();
				FigureCanvas figureCanvas = null;
				if (control instanceof FigureCanvas) {
					figureCanvas = (FigureCanvas)control;
				}
				
				if (!crossGraphPaste) {
					if (!justTranslate) {
						// translate to offset + middle of visible space + relative distance between copied element and reference element
						p.setLocation(figureCanvas.getViewport().getViewLocation());
						p.translate(figureCanvas.getViewport().getSize().width/2, figureCanvas.getViewport().getSize().height/2);
						p.translate(currentElementPosition.x - referencePoint.x, currentElementPosition.y - referencePoint.y);
					} else {
						// The point returned by getLocation is changed in place, then set back on
						// the element.
						p.performTranslate(10, 10);
					}
				} else {
					// For a paste across graphs without a FigureCanvas, locations are left as they
					// were.
					if (figureCanvas != null) {
						p.setLocation(figureCanvas.getViewport().getViewLocation());
						p.translate(figureCanvas.getViewport().getSize().width/2, figureCanvas.getViewport().getSize().height/2);
						p.translate(currentElementPosition.x - referencePoint.x, currentElementPosition.y - referencePoint.y);
					}
				}
				
				graphElement.setLocation(p);
			}
		}
	}
	
}
