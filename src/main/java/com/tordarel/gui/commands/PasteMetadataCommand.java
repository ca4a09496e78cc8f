/*
 * Assigns one GraphMetadata to every Connector in the selected edit parts and adds that metadata
 * to the graph, undoably. The constructor collects the connectors from the edit parts' models.
 * Execute saves each connector's current metadata in the parallel oldMetadata array and then calls
 * redo. Undo restores those saved values and then removes the pasted metadata from the graph.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;

public class PasteMetadataCommand extends Command {

	/**
	 * Paste metadata command title
	 */
	private static final TextResource title = GraphEditor.getResources().createText(
			"PasteMetadataCommand.Title", "Paste");

	private final Connector connectors[];
	private final GraphMetadata metadata;
	private final GraphMetadata oldMetadata[];
	
	public PasteMetadataCommand(GraphMetadata newMetadata, List selectedObjects) {
		super(title.toString());
		ArrayList<Connector> ocs = new ArrayList<Connector>();
		Iterator it = selectedObjects.iterator();
		while (it.hasNext()) {
			AbstractEditPart epart = (AbstractEditPart)it.next();
			ElementBase eb = (ElementBase)epart.getModel();
			if (eb instanceof Connector) {
				ocs.add((Connector)eb);
			} else {
				// A model that is not a connector trips a Java assertion when assertions are
				// enabled, and is otherwise skipped.
				assert(false);
			}
		}
		connectors = ocs.toArray(new Connector[0]);
		oldMetadata = new GraphMetadata[connectors.length];
		metadata = newMetadata;
	}

	@Override
	public void execute() {
		for (int i = 0; i < connectors.length; i++) {
			oldMetadata[i] = connectors[i].getMetadata();
		}
		redo();
	}
	
	public void redo() {
		if (connectors.length > 0) {
			// The graph comes from the first connector, so all selected connectors are assumed to
			// share one graph. With an empty selection no metadata is added and no connector
			// changes.
			connectors[0].getGraph().addMetadata(metadata);
		}
		for (Connector oc : connectors) {
			oc.setMetadata(metadata);
		}
	}

	@Override
	public void undo() {
		for (int i = 0; i < connectors.length; i++) {
			connectors[i].setMetadata(oldMetadata[i]);
		}
		if (connectors.length > 0) {
			connectors[0].getGraph().removeElement(metadata);
		}
	}

}
