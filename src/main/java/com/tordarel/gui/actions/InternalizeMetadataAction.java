/*
 * Replaces each selected external metadata element with an internal copy loaded from its external
 * file. calculateEnabled requires a non-empty selection in which every object is a
 * MetadataTreeEditPart whose model is external. run reads each file into a new GraphMetadata that
 * carries the old id and parent. It then queues a delete of the old element and an add of the new
 * one into one CompoundCommand, which is executed once at the end.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.utils.IconRegistry;

import java.io.InputStream;
import java.util.List;

import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A graph element metadata action which internalizes external metadata.
 * 
 */
public class InternalizeMetadataAction extends SelectionAction {

	public static final String ACTION_ID = "InternalizeMetadataActionId";
	public static final String ACTION_TEXT = "Internalize metadata";
	public static final String ACTION_TOOLTIP = "Internalize metadata from external file.";
	public static final String ICON_PATH = "icons/metadata-16.png";
	
	private static final TextResource loadingErrorTitle = GraphEditor.getResources().createText("InternalizeMetadataAction.ErrorTitle",
			"Loading error");
	private static final TextResource loadingErrorMessage = GraphEditor.getResources().createText("InternalizeMetadataAction.ErrorMessage",
			"The file could not be loaded:");
	private static final TextResource commandTitle = GraphEditor.getResources().createText("InternalizeMetadataAction.CommandTitle",
			"Internalize metadata");

	
	
	public InternalizeMetadataAction(IWorkbenchPart part) {
		super(part);
		setId(ACTION_ID);
		setText(ACTION_TEXT);
		setToolTipText(ACTION_TOOLTIP);
		setImageDescriptor(IconRegistry.getDescriptor(ICON_PATH));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(ICON_PATH));
	}
	
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();

		// if selection is empty, then disable doing nothing
		if (selected.isEmpty()) {
			return false;
		}

		// if selected object is not a MetadataTreeEditPart with
		// external metadata, then disable
		for (Object o : selected) {
			// Checking every object, not just the first, lets run cast each selected model to
			// GraphMetadata.
			if(!(o instanceof MetadataTreeEditPart) || !((GraphMetadata) ((MetadataTreeEditPart) o).getModel()).isExternal()) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void run() {
		List<?> selected = getSelectedObjects();
		
		CompoundCommand com1 = new CompoundCommand(commandTitle.toString());

		// for each external selected metadata create new internal metadata 
		// and copy fields, then delete the former one and add the new one
		for (Object o : selected) {
			// The cast relies on calculateEnabled having admitted only metadata tree parts.
			GraphMetadata graphMetadata = (GraphMetadata) ((TreeEditPart) o).getModel();
			try {
				// prepare loading data from external file
				ICommonResource location = graphMetadata.getExternalFile();
				
				InputStream in = location.getInputStream();
				
				// set old values
				GraphMetadata graphMetadata2 = new GraphMetadata(graphMetadata.getId());
				graphMetadata2.setParent(graphMetadata.getParent());
				
				// copy fields
				MetadataBuilder.readMetadataFromStream(graphMetadata2, in);
				
				// create delete and add command and execute them
				DeleteElementCommand deleteCom = new DeleteElementCommand();
				deleteCom.setElement(graphMetadata);
				com1.add(deleteCom);
				AddElementCommand addCom = new AddElementCommand();
				addCom.setElement(graphMetadata2);
				addCom.setGraph(graphMetadata.getGraph());
				com1.add(addCom);
			} catch (Exception e) {
				// A failure for one element only shows an error and skips that element, and the
				// other elements' delete and add pairs are still executed.
				MessageDialog.openError(
						getWorkbenchPart().getSite().getShell(),
						loadingErrorTitle.toString(),
						loadingErrorMessage.toString()
								+ e.getMessage());
				e.printStackTrace();
			}
		}
		// Executing on the command stack makes all replacements one undoable step, labelled with
		// commandTitle.
		execute(com1);
	}
}
