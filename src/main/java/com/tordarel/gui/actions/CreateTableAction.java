/*
 * Opens the create-table dialog for a single selected metadata tree node. Enablement requires
 * exactly one selected MetadataTreeEditPart, and run passes that part's model, cast to
 * GraphMetadata, to the dialog, centres it and opens it. After the dialog closes, no command is
 * issued from here, whichever button was pressed.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.createTable.CreateTableDialog;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class CreateTableAction extends SelectionAction{


    private static final TextResource title = GraphEditor.getResources().createText("CreateTableAction.Title", "Create database table");
    private static final TextResource tooltip = GraphEditor.getResources().createText("CreateTableAction.Tooltip", "Create database table");
    /**
     * The icon path is a text resource with a default, so it can be overridden through the
     * editor's resources; the same descriptor serves the enabled and disabled states.
     */
    private static final TextResource iconPath = GraphEditor.getResources().createText("CreateTableAction.Icon", "icons/sequence-16.png");
    public static final String actionId = "CreateTableAction.CreateTable";

    private Request addChildrenRequest;

    public CreateTableAction(IWorkbenchPart part) {
        super(part);

        addChildrenRequest = new Request("add children");
        setId(actionId);
        setText(title.toString());
        setToolTipText(tooltip.toString());
        setImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
    }

    @Override
    protected boolean calculateEnabled() {
        List selected = getSelectedObjects();
        // Exactly one selected object, and it must be a MetadataTreeEditPart; run casts element 0
        // and its model without checking again.
        return ((selected.size() == 1) && (selected.get(0) instanceof MetadataTreeEditPart));
    }

    @Override
    public void run() {
        GraphSequence seqToPass = null;
        EditPart selected = (EditPart) getSelectedObjects().get(0);
        GraphMetadata metadata = (GraphMetadata) selected.getModel();
        
        
        CreateTableDialog dialog = new CreateTableDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), metadata);
        
        // create() builds the shell before open(), so the shell exists and can be centred before
        // the dialog is shown.
        dialog.create();
        ShellUtils.center(dialog.getShell());
        
        // open() returns the code of the button that closed the dialog; a cancel simply ends the
        // action.
        if (dialog.open() == Dialog.CANCEL) {
            return;
        }

    }

}
