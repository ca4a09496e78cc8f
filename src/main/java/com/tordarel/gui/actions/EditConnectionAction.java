/*
 * Edits a selected graph connection with the wizard of a given ConnectionPlugin and swaps the old
 * connection for the edited one in a single undoable step. run hands a copy of the model to
 * editConnection, which opens the plugin's edit wizard. It then asks the edit part for delete and
 * add commands and wraps them in a compound command titled from COMPOUND_TITLE.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.plugin.connection.ConnectionPlugin;

import java.util.List;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class EditConnectionAction extends SelectionAction {
	
	protected static final TextResource COMPOUND_TITLE = GraphEditor.getResources().createText("EditConnectionAction.CommandTitle", "Edit Connection");

	/**
	 * Both requests are reused on every run. run casts the edit part's answers to
	 * DeleteElementCommand and AddConnectionCommand.
	 */
	private final Request deleteRequest = new Request(RequestConstants.REQ_DELETE);
	
	private final Request addRequest = new Request(RequestConstants.REQ_ADD);
	
	protected ConnectionPlugin connectionPlugin;
	
	private String actionId;

	/**
	 * Label, tooltip and both icons come from the plugin at construction, so the one class can
	 * serve different connection plugins.
	 */
	public EditConnectionAction(String id, IWorkbenchPart part, ConnectionPlugin connectionPlugin) {
		super(part);
		this.connectionPlugin = connectionPlugin;
		setId(id);
		setText(connectionPlugin.getName());
		setToolTipText(connectionPlugin.getTooltip());
        setImageDescriptor(connectionPlugin.getIconDescriptor());
        setDisabledImageDescriptor(connectionPlugin.getIconDescriptor());
	}
	
    @Override
    protected boolean calculateEnabled() {
        List<?> selected = getSelectedObjects();
        return selected.size() == 1 && selected.get(0) instanceof ConnectionEditPart2;
    }

    @Override
    public void run() {
    	ConnectionEditPart2 editPart = (ConnectionEditPart2) getSelectedObjects().get(0);
        Connection oldConnection = (Connection) editPart.getModel();
        // The wizard works on the result of createCopy, while oldConnection remains the element
        // the delete command removes.
        Connection newConnection = editConnection(oldConnection.createCopy(), connectionPlugin);
        
        // A null result from the wizard leaves the graph unchanged.
        if (newConnection == null) {
            return;
        }

        DeleteElementCommand delCmd = (DeleteElementCommand)editPart.getCommand(deleteRequest);
        delCmd.setElement(oldConnection);

        AddConnectionCommand addCmd = (AddConnectionCommand)editPart.getCommand(addRequest);
        addCmd.setConnection(newConnection);
        addCmd.setGraph(oldConnection.getGraph());
        
        // Delete is added before add, so executing removes the old connection first; the compound
        // command undoes both together.
        CompoundCommand result = new CompoundCommand(COMPOUND_TITLE.toString());
        result.add(delCmd);
        result.add(addCmd);

        execute(result);
    }
    
    /**
     * Opens the plugin's edit wizard for the connection and returns the edited connection.
     */
	public static Connection editConnection(Connection oldConnection,
			ConnectionPlugin connectionPlugin) {
		
		Shell shell = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		// The wizard source is built with the connection's own graph. Its getConnection result is
		// returned as is, and run treats null as a cancel.
		Connection newConnection = connectionPlugin.getWizardFactory().getEditConnectionSource(shell, oldConnection.getGraph(), oldConnection).getConnection();
		return newConnection;
	}
}
