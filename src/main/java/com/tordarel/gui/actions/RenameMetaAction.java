/*
 * Renames one selected metadata item or metadata group through an input dialog and applies the
 * change as a RenameElementCommand run by the action. calculateEnabled accepts exactly one
 * selected object that is a ConnectorEditPart2 or a MetadataTreeEditPart. run treats a
 * MetadataTreeEditPart as metadata and anything else as a group, and picks the dialog title and
 * validator from that. Metadata names are checked by the nested MetadataNameValidator, and group
 * names by DirectoryNameValidator using the graph, the parent and the current name.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.commands.RenameElementCommand;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.aldetec.util.string.StringUtils;

public class RenameMetaAction extends SelectionAction {

	public static final String actionId = "RenameMetaActionId";

	public static final String renameText = "Rename...";
	public static final String renameTooltip = "Rename metadata or metadata group";

	public RenameMetaAction(IWorkbenchPart part) {
		super(part);
		this.setId(actionId);
		this.setText(renameText);
		this.setToolTipText(renameTooltip);
	}

	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty() || selected.size() > 1) {
			return false;
		}
		Object selectedItem = selected.get(0);
		if (selectedItem instanceof ConnectorEditPart2 || selectedItem instanceof MetadataTreeEditPart) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void run() {
		AbstractEditPart selectedPart = (AbstractEditPart) getSelectedObjects().get(0);
		boolean isMetadata = (selectedPart instanceof MetadataTreeEditPart);
		// A part that is not a MetadataTreeEditPart must hold an ElementGroup model, or this cast
		// fails.
		com.tordarel.gui.model.MetaElement model = (isMetadata ? (GraphMetadata) selectedPart.getModel() : (ElementGroup) selectedPart.getModel());

		String renameTitle = isMetadata ? "Rename metadata" : "Rename metadata group";
		InputDialog renameDialog = new InputDialog(this.getWorkbenchPart().getSite().getShell(), renameTitle, "New name:", model.getName(),
										isMetadata ? new MetadataNameValidator(isMetadata) : new DirectoryNameValidator(model.getGraph(), model.getParent(), model.getName()));
		renameDialog.open();
		// InputDialog returns null when cancelled. Cancel, an empty name or an unchanged name all
		// end here with no command executed.
		String newName = renameDialog.getValue();
		if (newName == null || newName.isEmpty() || newName.equals(model.getName())) {
			return;
		}

		com.tordarel.gui.model.MetaElement element = (com.tordarel.gui.model.MetaElement) selectedPart.getModel();
		RenameElementCommand cmd = new RenameElementCommand(element, newName);
		this.execute(cmd);
	}

	/**
	 * MetadataNameValidator is only ever created with isMetadata true, because run passes it only
	 * in the metadata case.
	 */
	private static class MetadataNameValidator implements IInputValidator {

		boolean isMetadata;

		public MetadataNameValidator(boolean isMetadata) {
			this.isMetadata = isMetadata;
		}

		@Override
		public String isValid(String name) {
			String normalizedName = StringUtils.normalizeName(name);
			// Returning a non-null string, even an empty one, makes InputDialog disable OK. An
			// empty name therefore blocks confirmation without showing any message text.
			if (name.isEmpty()) { // empty name
				return name;
			}
			// Any name that normalizeName would change is rejected, and the normalized form is
			// offered as a suggestion.
			if (isMetadata && !normalizedName.equals(name)) {
				return "Name contains invalid characters; suggested name: " + normalizedName;
			}
			return null;
		}

	}
}
