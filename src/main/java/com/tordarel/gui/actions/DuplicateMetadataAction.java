package com.tordarel.gui.actions;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.aldetec.util.string.StringUtils;

/**
 * Metadata duplicating SelectionAction
 * performed as copying and renaming metadata
 *
 */
public class DuplicateMetadataAction extends SelectionAction {
	// access to properties of action
	public static final String actionId = "DuplicateMetadataActionId";
	public static final String actionLabel = "Duplicate metadata";
	public static final String actionTooltip = "Create a duplicate of the selected metadata";
	public static final String actionIconPath = "icons/copy_edit.gif";
	
	// constructor
	public DuplicateMetadataAction(IWorkbenchPart part) {
		super(part);
		setId(actionId);
		setText(actionLabel);
		setToolTipText(actionTooltip);	
		setImageDescriptor(IconRegistry.getDescriptor(actionIconPath));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(actionIconPath));
	}
	
	/**
	 * Enabled only for exactly one selected item. It must be either a metadata tree edit part with
	 * internal metadata, or a connector whose metadata is present and internal.
	 */
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
        if (selected.isEmpty())
        	return false;
        // just one metadata
        if (selected.size()>1)
        	return false;
        Object selectedItem = selected.get(0);
        // This passes only if the item is internal tree metadata or is any connector. Connectors
        // are checked further below.
        if ((
        		// selected edit part is not metadata tree edit part
        		!(selectedItem instanceof MetadataTreeEditPart) ||
        		// selected metadata is external
        		((GraphMetadata) ((MetadataTreeEditPart)selectedItem).getModel()).isExternal()
        	) &&
        	// selected edit part is not a connector
        	!(selectedItem instanceof ConnectorEditPart) 
        )
        return false;
		if (selectedItem instanceof ConnectorEditPart) {
			Connector connector = (Connector) ((ConnectorEditPart)selectedItem).getModel();
			if (	// connector is not valid
					connector==null || 
					// connector does not contain metadata
					connector.getMetadata()==null ||
					// metadata are external
					connector.getMetadata().isExternal()
				) {
				return false;
			}
		}
        // otherwise enable command (one metadata)
		return true;
	}
	
	@Override
	public void run() {
		AbstractEditPart selected = (AbstractEditPart) getSelectedObjects().get(0);
		GraphMetadata metadata;
		// metadata from connection
		if (selected instanceof ConnectorEditPart) {
			Connector connector = (Connector) ((ConnectorEditPart)selected).getModel();
			metadata = connector.getMetadata();
		} else {
			// metadata from edit part (ensured in calculateEnabled())
			metadata = (GraphMetadata) ((MetadataTreeEditPart)selected).getModel();
		}
		String suggestedName = null;
		try {
			// For example, metadata named "Orders" gives the suggestion "CopyOf_Orders". If the
			// name cannot be read, the action stops without opening the dialog.
			suggestedName = "CopyOf_"+metadata.getMetadata().getName();
		} catch (MetadataException e) {
			e.printStackTrace(); // TODO: somehow handle
			return;
		}
		InputDialog duplicateDialog = new InputDialog(getWorkbenchPart().getSite().getShell(),
				"Duplicate metadata", "Duplicate name:",
				suggestedName,
				new DuplicateNameValidator());
		duplicateDialog.open();
		// InputDialog returns null when cancelled, so nothing is added then.
		String duplicateName = duplicateDialog.getValue();
		if (duplicateName != null) {
			GraphMetadata duplicateMeta = metadata.createCopy();
			// The copy is unlocked before it is renamed; the original is not modified.
			duplicateMeta.unlock();
			// create duplicate metadata and store it in the graph
			duplicateMeta.setName(duplicateName);
			execute(new AddElementCommand(duplicateMeta, metadata.getGraph()));
		}
	}
	
	/**
	 * Rejects any name that StringUtils.normalizeName would change and offers the normalized form.
	 * Returning null marks the name as valid.
	 */
	private static class DuplicateNameValidator implements IInputValidator {
		public String isValid(String name) {
			String normalizedName = StringUtils.normalizeName(name);
			if (!(normalizedName.equals(name))) {
				return "Name contains invalid characters; suggested name: "+normalizedName;
			}
			return null;
		}
	}
	
	
}
