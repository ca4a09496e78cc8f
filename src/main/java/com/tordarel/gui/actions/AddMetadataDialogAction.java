/*
 * Variant of AddMetadataAction that is always enabled, reports itself as a dialog action, and
 * takes its graph from the model of the GraphEditor it belongs to, so the part must be a
 * GraphEditor.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.ui.IWorkbenchPart;

public class AddMetadataDialogAction extends AddMetadataAction {

	public AddMetadataDialogAction(IWorkbenchPart part, boolean external, ActionType metadataType) {
		super(part, external, metadataType);
	}
	
	@Override
	protected boolean calculateEnabled() {
		return true;
	}
	
	@Override
	protected ETLGraph getGraph() {
		return ((GraphEditor)getWorkbenchPart()).getModel();
	}

	@Override
	protected boolean isDialogAction() {
		return true;
	}
	
}
