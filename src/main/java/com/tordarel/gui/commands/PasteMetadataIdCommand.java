/*
 * Points every Connector in the selected edit parts at a metadata id instead of a metadata object,
 * undoably. The constructor keeps only the connectors from the selection. Execute saves each
 * connector's current metadata into the parallel oldMetadata array, then redo sets the id on each.
 * Undo restores the saved metadata objects with setMetadata rather than restoring an id.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;

public class PasteMetadataIdCommand extends Command {

	/**
	 * Paste metadata command title
	 */
	private static final TextResource title = GraphEditor.getResources().createText(
			"PasteMetadataCommand.Title", "Paste");

	private final Connector connectors[];
	private final GraphMetadata oldMetadata[];
	
	private String metaId;
	
	public PasteMetadataIdCommand(String metaId, List<AbstractEditPart> selectedObjects) {
		super(title.toString());
		ArrayList<Connector> ocs = new ArrayList<Connector>();
		for (AbstractEditPart epart : selectedObjects) {
			ElementBase eb = (ElementBase)epart.getModel();
			if (eb instanceof Connector) {
				ocs.add((Connector)eb);
			} else {
				assert(false);
			}
		}
		connectors = ocs.toArray(new Connector[0]);
		oldMetadata = new GraphMetadata[connectors.length];
		this.metaId = metaId;
	}

	@Override
	public void execute() {
		for (int i = 0; i < connectors.length; i++) {
			oldMetadata[i] = connectors[i].getMetadata();
		}
		redo();
	}
	
	public void redo() {
		for (Connector oc : connectors) {
			// Each connector gets its own new ExString instance, built from the same id string.
			oc.setMetadataId(new ExString(metaId));
		}
	}

	@Override
	public void undo() {
		for (int i = 0; i < connectors.length; i++) {
			connectors[i].setMetadata(oldMetadata[i]);
		}
	}

}
