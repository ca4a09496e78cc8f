/*
 * Applies edited JMS connection settings back into the model, taking one of two paths depending on
 * whether the original connection is stored externally. For an external connection,
 * applyWithCommand first asks before overwriting a workspace file that is out of sync. It then
 * writes the edited properties to that file through a SaveOperation under a progress dialog, and
 * replaces the original with itself in the compound command. Otherwise the edited connection
 * replaces the original directly. apply produces the object to edit: the loaded internal instance
 * for an external connection, or a copy otherwise.
 */
package com.tordarel.gui;

import com.tordarel.gui.actions.SaveOperation;
import com.tordarel.gui.jms.JmsConnectionModel;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ICommonResource;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class JmsConnectionHandler extends ElementReplacer<JmsConnectionModel> {

	public JmsConnectionHandler() {
		super(JmsConnectionModel.class);
	}

	@Override
	public JmsConnectionModel applyWithCommand(JmsConnectionModel connection, JmsConnectionModel original,
			CompoundCommand compoundCommand) throws GuiException {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		if (original.isExternal()) {
			try {
				ICommonResource location = original.getExternalDataPath();

				// warn user if the file is out of synch
				if (location instanceof EclipseIResource
						&& !((EclipseIResource) location).isSynchronized(IResource.DEPTH_ZERO)) { // out of synch
					MessageDialog messageDialog = new MessageDialog(
							shell,
							"Synchronization problem",
							null,
							"The Connection file '"
									+ ((EclipseIResource) location).getIResource().getFullPath()
									+ "'"
									+ "has been changed on the file system. Do you want to overwrite the changes made on the file system?",
							MessageDialog.QUESTION, new String[] { "OK", "Cancel" }, 1);
					int result = messageDialog.open();
					// The dialog's default button is index 1 (Cancel), so closing it or pressing
					// Enter aborts. Only OK (index 0, equal to Dialog.OK) continues. Returning
					// null here leaves compoundCommand unchanged.
					if (result != Dialog.OK) {
						return null;
					}
				}

				// save connection data to the file
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Properties props = connection.getPropertiesAsProperties();
				// Properties.store writes escaped key=value lines; with a null comment only the
				// timestamp comment line precedes them.
				props.store(bos, null);
				bos.flush();

				WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location);
				// Runs the save without forking, on the calling thread, with cancel enabled in the
				// progress dialog.
				new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(false,
						true, op);

				// reload data
				original.getInternalInstance();
				
				// The file now holds the edits, so original is passed as both the new and the old
				// element instead of the edited connection.
				replaceElement(original, original, compoundCommand);
				return null;
			} catch (Exception e) {
				// Every failure in this branch is wrapped in GuiException, including an
				// IOException from store and exceptions thrown by the progress dialog run.
				throw new GuiException("Could not store connection", e);
			}
		}
		replaceElement(connection, original, compoundCommand);
		return null;
	}

	public JmsConnectionModel apply(JmsConnectionModel element) throws GuiException {
		JmsConnectionModel connection = null;
		if (element.isExternal()) {
			try {
				// A result that is not a JmsConnectionModel throws ClassCastException, which is
				// caught and wrapped like any other failure.
				connection = (JmsConnectionModel) element.getInternalInstance();
			} catch (Exception e) {
				throw new GuiException("Cannot get external data for connection " + element.getId(), e);
			}
		} else {
			connection = element.createCopy();
		}
		return connection;
	}

	
}
