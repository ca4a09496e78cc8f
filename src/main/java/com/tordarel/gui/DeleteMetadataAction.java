/*
 * Deletes the single metadata element given at construction by wrapping it in a
 * DeleteElementCommand and passing that to execute.
 */
package com.tordarel.gui;

import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Deletes graph metadata element.
 */
public class DeleteMetadataAction extends SelectionAction {

	private GraphMetadata metadata;

	public DeleteMetadataAction(IWorkbenchPart part, GraphMetadata metadataToDelete) {
		super(part);
		metadata = metadataToDelete;
	}

	@Override
	protected boolean calculateEnabled() {
		// Always enabled, whatever the current selection.
		return true;
	}

	@Override
	public void run() {
		DeleteElementCommand delCmd = new DeleteElementCommand();
		delCmd.setElement(metadata);
		execute(delCmd);
	}

}
