/*
 * Graph-editor context action that opens the database connection wizard on one selected DB
 * connection. calculateEnabled allows only a single selected ConnectionEditPart2 whose connection
 * is a DBConnection. run relies on that check and casts the first selected object and its model
 * without testing them again. The label, tooltip and icon come from the editor's resource texts,
 * which are keyed entries with English defaults.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.DBConnectionWizard;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.DummyWizardDialog;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class BrowseDBConnectionAction extends SelectionAction {

    private static final TextResource browseTitle = GraphEditor
            .getResources().createText("BrowseDBConnectionAction.Title",
                    "Browse database");
    private static final TextResource browseTooltip = GraphEditor
            .getResources().createText("BrowseDBConnectionAction.Tooltip",
                    "Browse database");
    private static final TextResource browseIcon = GraphEditor
            .getResources().createText("BrowseDBConnectionAction.Icon",
                    "icons/browseDatabase.gif");
    public static final String actionId = "BrowseDBConnectionAction"; // name
    // of
    // action

    public BrowseDBConnectionAction(IWorkbenchPart part) {
        super(part);
    }

    /**
     * WorkbenchPartAction's constructor calls init(), so the id, text and icons set here are
     * already in place when the constructor of this class returns.
     */
    @Override
    protected void init() {
        super.init();
        setId(actionId);
        setText(browseTitle.toString());
        setToolTipText(browseTooltip.toString());
        setImageDescriptor(IconRegistry.getDescriptor(browseIcon.toString()));
        // The same icon is used for the enabled and the disabled state.
        setDisabledImageDescriptor(IconRegistry.getDescriptor(browseIcon.toString()));
    }

    @Override
    protected boolean calculateEnabled() {
        List<?> selected = getSelectedObjects();
        // An empty or multiple selection fails the size test first. For example, two selected DB
        // connections give false.
        if ((selected.size() == 1) && //if DBConnection was selected
                (selected.get(0) instanceof ConnectionEditPart2)&& ((ConnectionEditPart2)selected.get(0)).getConnection() instanceof DBConnection){
        	return true;
        } else {
             return false;
        }
    }

    @Override
    public void run() {
    	ConnectionEditPart2 editPart = (ConnectionEditPart2) getSelectedObjects().get(0);
        DBConnection connection = (DBConnection) editPart.getModel();
        Shell shell = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getShell();
        DummyWizardDialog dialog = new DummyWizardDialog(shell,
                new DBConnectionWizard(connection));
        // create() builds the wizard's controls before open() shows them.
        dialog.create();
    	// open() blocks until the wizard closes. After that nothing more happens here, whether the
    	// user finished or cancelled.
    	int returnCode = dialog.open();
        if (returnCode == Dialog.CANCEL) {
            return;
        }
    }

}
