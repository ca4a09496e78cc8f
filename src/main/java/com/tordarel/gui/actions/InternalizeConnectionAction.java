/*
 * Replaces each selected external connection with an internal copy of it. Enablement requires a
 * non-empty selection in which each element is a ConnectionEditPart2 whose model is a Connection
 * reporting itself internalizable. Run loads the internal instance for each connection and queues,
 * in one compound command, a delete of the original and an add of the copy into the same graph, so
 * the whole replacement is executed and undone as a single step.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.utils.IconRegistry;

import java.io.IOException;
import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class InternalizeConnectionAction extends SelectionAction{

    public static final String actionId =
        "InternalizeConnectionActionId";
    public static final String label =
        "Internalize connection";
    public static final String tooltip = 
        "Internalize connection from external file.";
    public static final String iconPath =
        "icons/connection-16.png";
    
    private static final TextResource errorTitle = GraphEditor.getResources().createText("InternalizeMetadataAction.ErrorTitle", "Loading error");
    private static final TextResource errorMessage = GraphEditor.getResources().createText("InternalizeConnectionAction.ErrorMessage", "The connection file could not be loaded: ");
    private static final TextResource commandTitle = GraphEditor.getResources().createText("InternalizeMetadataAction.CommandTitle", "Internalize connection");
    
    
    public InternalizeConnectionAction(IWorkbenchPart part) {
        super(part);
        setId(actionId);
        setText(label.toString());
        setToolTipText(tooltip.toString());
        setImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
    }
    
    @Override
    protected boolean calculateEnabled() {
        List selected = getSelectedObjects();
        if (selected.isEmpty()) {
            return false;
        }
        for (Object o : selected) {
            // Any element that fails one of these checks disables the whole action, so a mixed
            // selection cannot be internalized.
            if (!(o instanceof ConnectionEditPart2)) return false;
            Object o2 = ((ConnectionEditPart2) o).getModel();
            if (!(o2 instanceof Connection)) return false;
            if (!((Connection) o2).isInternalizable())
                return false;
            
        }
            
        return true;
    }
    
    
    public void run() {
        List selected = getSelectedObjects();
        CompoundCommand com1 = new CompoundCommand(commandTitle.toString());
        
        
        for (Object o : selected) {
            Connection cref = null;
            Connection conn = (Connection) ((ConnectionEditPart2) o).getModel();
            try {
                // Loading the internal instance may throw IOException; this happens before any
                // command for this connection is queued.
                Connection conn2 = conn.getInternalInstance();
                
                DeleteElementCommand deleteCom = new DeleteElementCommand();
                deleteCom.setElement(conn);
                // The delete of the original is queued ahead of the add of its copy, and the
                // compound command runs them in that order.
                com1.add(deleteCom);
                
                AddElementCommand addCom = new AddElementCommand();
                addCom.setElement(conn2);
                // The copy is added to the same graph that holds the original connection.
                addCom.setGraph(conn.getGraph());
                com1.add(addCom);
                
            } catch (IOException e) {
                // On the first loading failure an error dialog shows the exception message and the
                // method returns before execute. None of the queued deletes or adds take effect,
                // including those for connections that loaded earlier.
                MessageDialog.openError(getWorkbenchPart().getSite().getShell(), 
                        errorTitle.toString(), errorMessage.toString() + e.getMessage());
                e.printStackTrace();
                return;
            }
        }
        // Reached only when every selected connection loaded; all the replacements run as one
        // command.
        execute(com1);
        
    }
    
}
