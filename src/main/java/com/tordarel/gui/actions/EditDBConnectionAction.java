/*
 * Edits the database connection selected under a connection group with DBConnectionDialog, then
 * swaps the old model for a new DBConnection through a compound delete-plus-add command. For an
 * internal connection, the edited properties go straight into the new DBConnection. For an
 * external one, they are serialised as properties and written to the external location by
 * SaveOperation under a progress dialog. editDBConnection returns null on cancel, on a declined
 * refresh or on a save error, and run then changes nothing.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.graph.edit.ConnectionGroupEditPart;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.DBConnectionDialog;
import com.tordarel.gui.wizard.dbconnection.DBConnectionPage;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class EditDBConnectionAction extends SelectionAction {
    public static final String EDIT_CONNECTION = "EditDBConnectionAction";
    
    private final Request deleteRequest = new Request(RequestConstants.REQ_DELETE);
    private final Request addRequest = new Request(RequestConstants.REQ_ADD);
    
    public EditDBConnectionAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected void init() {
        super.init();
        setId(EDIT_CONNECTION);
        setText(ActionsMessages.EditDBConnectionAction_name);
        setToolTipText(ActionsMessages.EditDBConnectionAction_tooltip);
        ImageDescriptor descriptor = IconRegistry.getDescriptor("icons/gear.gif");
        setImageDescriptor(descriptor);
        setDisabledImageDescriptor(descriptor);
    }

    @Override
    protected boolean calculateEnabled() {
        List<?> selected = getSelectedObjects();
        return selected.size() == 1 && selected.get(0) instanceof ConnectionEditPart2;
    }

    @Override
    public void run() {
        ConnectionEditPart2 editPart = (ConnectionEditPart2) getSelectedObjects().get(0);
        DBConnection oldGraphConnection = (DBConnection) editPart.getModel();
        // The parent is assumed to be a ConnectionGroupEditPart; its graph is handed to the dialog
        // page.
        ETLGraph graph = ((ConnectionGroupEditPart)editPart.getParent()).getGraph();
        
        DBConnection connToPass = editDBConnection(oldGraphConnection, graph);
        
		// A null result from editDBConnection leaves the graph untouched.
		if(connToPass == null)
			return;

        DeleteElementCommand delCmd = (DeleteElementCommand)editPart.getCommand(deleteRequest);
        delCmd.setElement(oldGraphConnection);

        AddConnectionCommand addCmd = (AddConnectionCommand)editPart.getCommand(addRequest);
        addCmd.setConnection(connToPass);
        addCmd.setGraph(oldGraphConnection.getGraph());
        
        CompoundCommand result = new CompoundCommand(ActionsMessages.EditDBConnectionAction_commandName);
        // Delete goes before add inside one compound command, so undo restores the old connection
        // in a single step.
        result.add(delCmd);
        result.add(addCmd);

		execute(result);
    }

	public static DBConnection editDBConnection(DBConnection oldGraphConnection,
			ETLGraph graph) {
		DBConnection connToPass = null;
		DBConnectionPage pg;
		pg = new DBConnectionPage(oldGraphConnection, graph, false);
		Shell shell = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		DBConnectionDialog dialog = new DBConnectionDialog(shell, pg) {

			@Override
			protected void buttonPressed(int buttonId) {
				if (buttonId == IDialogConstants.FINISH_ID) {
					((DBConnectionPage) getPage()).saveState();
				}
				super.buttonPressed(buttonId);
			}
		};
		dialog.create();

		if (dialog.open() == Window.CANCEL) {
			return null;
		}

		// Read only after open has returned OK; a cancel has already returned null above.
		Properties modifiedConfig = dialog.lockAndGetProperties();
		if (oldGraphConnection.isExternal()) {
			try {
				ICommonResource location = oldGraphConnection.getExternalDataPath();
				// store properties into byte array
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The properties are serialised before any prompt. With a null comment,
				// Properties.store writes only its timestamp line ahead of the entries.
				modifiedConfig.store(bos, null);
				// Only Eclipse workspace resources are checked, at depth zero, for being out of
				// sync with the file system. Declining the refresh question abandons the whole
				// edit and returns null.
				if (location instanceof EclipseIResource && !((EclipseIResource)location).isSynchronized(IResource.DEPTH_ZERO)) {
						boolean refresh = MessageDialog.openQuestion(
								shell,
								ActionsMessages.EditDBConnectionAction_synchronizationProblem,
								MessageFormat.format(ActionsMessages.EditDBConnectionAction_outOfSyncMessage, location.toAbsolutePath()));
					if (!refresh) {
						return null;
					}
				}
				    bos.flush();
					// The write runs as a workspace operation in the UI thread (fork false) and
					// can be cancelled (cancelable true).
					WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location);
					new ProgressMonitorDialog(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell()).run(false,
							true, op);
					// The new model for an external connection reuses the old id and the old DB
					// config rather than modifiedConfig; only the encrypt-password setting is
					// taken from the page.
					connToPass = new DBConnection(oldGraphConnection.getId(),
							oldGraphConnection.getDBConfig(),
							pg.getEncryptPassword());
					return connToPass;
			} catch (Exception e1) {
				e1.printStackTrace();
				MessageDialog.openError(shell, "Error", "Cannot save external connection" + (e1.getMessage() != null ? "\n" + e1.getMessage() : ""));
			}
		} else {
			// For an internal connection, the edited properties themselves become the new
			// connection's configuration under the same id.
			connToPass = new DBConnection(oldGraphConnection.getId(), modifiedConfig, pg.getEncryptPassword());
            return connToPass;
		}
		return connToPass;
	}
}
