/*
 * Runs a metadata edit as one undoable step from a workbench action. When run, it creates a
 * compound command titled by a text resource, lets ElementPersistenceRegistry.update fill it from
 * the edited and the old metadata, and executes it through SelectionAction.execute. The action is
 * always enabled, whatever the selection.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Updates the old metadata from the edited metadata within one compound command.
 */
public class EditMetadataAction2 extends SelectionAction {

	/**
	 * The key is looked up in the graph editor's resources, and the second argument is the default
	 * text; it titles both the command and the error dialog.
	 */
	private static final TextResource commandTitle = GraphEditor.getResources().createText("EditMetadataActionTE.CommandTitle", "Edit metadata (in transform dialog)"); 

	GraphMetadata oldMetadata;
	GraphMetadata newMetadata;
	
	public EditMetadataAction2(IWorkbenchPart part,
			GraphMetadata oldMetadata, GraphMetadata newMetadata) {
		super(part);
		this.oldMetadata = oldMetadata;
		this.newMetadata = newMetadata;
	}

	@Override
	protected void init() {
		super.init();
	}

	protected boolean calculateEnabled() {
		return true;
	}
	
	@Override
	public void run() {
		CompoundCommand command = new CompoundCommand(commandTitle.toString());
		try {
		// On a GuiException the trace is printed, the error is shown and nothing is executed.
		ElementPersistenceRegistry.update(newMetadata, oldMetadata, command);
		execute(command);
		} catch (GuiException e) {
			e.printStackTrace();
			// String.valueOf turns a null message into the text "null", so the dialog always gets
			// a string.
			MessageDialog.openError(getWorkbenchPart().getSite().getShell(), commandTitle.toString(), String.valueOf(e.getMessage()));
		}
	}

}
