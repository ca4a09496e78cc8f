/*
 * Saves edited graph metadata through the ElementReplacer flow. apply hands out an editable copy,
 * loading external content into it when needed, and applyWithCommand commits the edit. Metadata
 * stored in an external file is serialized and written back to that file under a progress dialog.
 * Before writing, the user must confirm overwriting if the file changed on disk. Internal metadata
 * is committed by adding a replacement to the supplied compound command.
 */
package com.tordarel.gui;

import com.tordarel.gui.actions.SaveOperation;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.builder.MetadataBuilder;

import java.io.ByteArrayOutputStream;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class GraphMetadataSaveCommand extends ElementReplacer<GraphMetadata> {
	
	public GraphMetadataSaveCommand() {
		super(GraphMetadata.class);
	}

	@Override
	public GraphMetadata applyWithCommand(GraphMetadata metadata, GraphMetadata original, CompoundCommand command) throws GuiException {
		// The shell is fetched up front to parent the overwrite-confirmation dialog.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		if (original.isExternal()) {
			try {
				final ICommonResource location = original.getExternalFile();
				if (location instanceof EclipseIResource) {
					// DEPTH_ZERO checks only this resource, not its children; a workspace file out
					// of sync with the file system triggers the confirmation below.
					if (!((EclipseIResource) location).isSynchronized(IResource.DEPTH_ZERO)) {
						// The file has been changed on the file system
						MessageDialog messageDialog = new MessageDialog(
								shell, "Synchronization problem", null,
								"The Metadata file '" + ((EclipseIResource) location).getIResource().getFullPath()
										+ "'has been changed on the file system. Do you want to overwrite the changes made on the file system?",
								MessageDialog.QUESTION, new String[] { "OK", "Cancel" },
								MessageDialog.CANCEL);

						int result = messageDialog.open();
						// Anything but "OK" (index 0), including closing the dialog, returns null
						// without saving or adding anything to the command.
						if (result != MessageDialog.OK) {
							return null;
						}
					}
				}
				// The metadata is serialized fully into memory first, so a serialization failure
				// aborts before the file is touched.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				MetadataBuilder.writeMetadataToStream(metadata, bos);
				bos.flush();
				WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location);
				// Runs in the UI thread (fork false) and can be cancelled; any exception here,
				// including one from the operation, is wrapped in GuiException below.
				new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(false, true, op);
				// The external file now holds the edit, so the original element, not the edited
				// copy, is passed as the replacement.
				replaceElement(original, original, command);
				return null;
			} catch (Exception e) {
				throw new GuiException("Could not store metadata", e);
			}
		} else {
			// Internal metadata lives in the graph itself, so the edited copy replaces the
			// original through the command.
			replaceElement(metadata, original, command);
			return null;
		}
	}

	/**
	 * Returns a copy so that edits do not touch the element until they are committed; external
	 * copies are filled from their file, and load failures are wrapped in GuiException.
	 */
	public GraphMetadata apply(GraphMetadata element) throws GuiException {
		GraphMetadata metadata = element.createCopy();
		if (element.isExternal()) {
			try {
				metadata.loadExternalMetadata();
			} catch (Exception e) {
				throw new GuiException("Could not load external metadata", e);
			}
		} else {
			metadata = element.createCopy();
		}
		return metadata;
	}
}
