/*
 * Edit part factory for the graphical editor: it picks the part class from the model's runtime
 * type and attaches the model after construction.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ComponentGroup;
import com.tordarel.gui.model.Note;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class GraphicalPartFactory implements EditPartFactory {
	/**
	 * Creates edit parts for connectors, components, graphs, notes and other
	 * graphical elements; returns null for any other model.
	 */
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart child = null;
		// Checks run in this order, so a model matching more than one type gets the first match;
		// setModel is skipped when nothing matched.
		if (model instanceof Connector) {
				child = new ConnectorEditPart();
		} else if (model instanceof ETLComponent) {
			child = new ETLComponentEditPart();
		} else if (model instanceof ETLGraph)
			child = new GraphEditPart();
		else if (model instanceof Note)
			child = new NoteEditPart();
		else if (model instanceof ComponentGroup)
			child = new GraphicalElementEditPart();
		if (child != null)
			child.setModel(model);
		return child;
	}

}
