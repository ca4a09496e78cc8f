/*
 * Applies an edited database connection back to the model. An external connection is written to
 * its properties file by a save operation run under a progress dialog. If the workspace copy is
 * out of sync, the user must first confirm the overwrite, and afterwards the original element is
 * replaced by itself in the compound command. An internal connection replaces the original
 * directly, and apply produces the editable instance: the loaded external data or a copy.
 */
package com.tordarel.gui;

import com.tordarel.gui.actions.SaveOperation;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ICommonResource;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class ConnectionEditPolicy2 extends ElementReplacer<DBConnection> {

	public ConnectionEditPolicy2() {
		super(DBConnection.class);
	}
	
	@Override
	public DBConnection applyWithCommand(DBConnection connection, DBConnection original, CompoundCommand command) throws GuiException {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		if (original.isExternal()) {
			try {
				ICommonResource location = original.getExternalDataPath();
				if (location instanceof EclipseIResource && !((EclipseIResource) location).isSynchronized(IResource.DEPTH_ZERO)) {
					MessageDialog messageDialog = new MessageDialog(shell, 
							"Synchronization problem", null,
							"The Connection file '" + ((EclipseIResource) location).getIResource().getFullPath() + "'" 
								+ "has been changed on the file system. " 
								+ "Do you want to overwrite the changes made on the file system?",
							MessageDialog.QUESTION, new String[] { "OK",  "Cancel" },
							1);
					int result = messageDialog.open();
					// Anything but "OK" (index 0), including closing the dialog, drops the
					// edit and nothing is written.
					if (result != 0) {
						return null;
					}
				}

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Properties props = connection.getPropertiesAsProperties();
				// Serializes the edited properties in the standard Properties text format into
				// memory, to be written by the save operation.
				props.store(bos, null);
				bos.flush();
				WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location); 
				// Runs in the UI thread (fork false) and lets the user cancel.
				new ProgressMonitorDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).
						run(false, true, op);
				original.getInternalInstance();
				replaceElement(original, original, command);
				return null;
			} catch (Exception e) {
				throw new GuiException("Could not store connection", e);
			}
		} else {
			replaceElement(connection, original, command);
			return null;
		}
	}

	public DBConnection apply(DBConnection element) throws GuiException {
		DBConnection connection = null;
		if (element.isExternal()) {
			try {
				// The cast assumes the loaded external instance is a DBConnection.
				connection = (DBConnection) element.getInternalInstance();
			} catch (Exception e) {
				throw new GuiException("Cannot get external data for connection " + element.getId(), e);
			}
		} else {
			connection = element.createCopy();
		}
		return connection;
	}
	
}
