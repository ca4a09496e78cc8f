/*
 * Creates a named metadata group under the single selected metadata tree node. The action is
 * enabled only when exactly one group, connector or metadata tree edit part is selected. Run asks
 * for a name in a validated input dialog, then adds a new ElementGroup to the selected node's
 * graph through an AddElementCommand. When the selected node's model is itself an ElementGroup,
 * that group becomes the parent of the new one; otherwise the new group has no parent.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.TreeGroup;

import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class CreateMetadataGroupAction extends SelectionAction {

    public static final String actionId = "CreateMetadataGroupActionId";
    public static final String label = "Create metadata group";
    public static final String tooltip = "Create a group for metadata";
    /**
     * Resolved when the class is initialised, so the workbench must already be running at that
     * point.
     */
    public static final ImageDescriptor folderIcon = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
            org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER);

    public CreateMetadataGroupAction(IWorkbenchPart part) {
        super(part);
        setId(actionId);
        setText(label.toString());
        setToolTipText(tooltip.toString());
        setImageDescriptor(folderIcon);
    }

    @Override
    protected boolean calculateEnabled() {
        List<?> selected = getSelectedObjects();
        if (selected.isEmpty()) {
            return false;
        }
        if (selected.size() > 1)
            return false;

        Object selectedItem = selected.get(0);

        // Exactly one selected object of these three edit part types; run relies on this when it
        // takes element 0 without further checks.
        return (selectedItem instanceof MetadataTreeGroupEditPart || selectedItem instanceof ConnectorEditPart2 || selectedItem instanceof MetadataTreeEditPart);
    }

    @Override
    public void run() {
        
        AbstractEditPart selectedItem = (AbstractEditPart) getSelectedObjects().get(0);
        
        ElementGroup parent = null;
        ETLGraph graph;
        Object model = selectedItem.getModel();
        // Element models supply the graph directly; any other model is cast to TreeGroup, and
        // parent stays null so the new group sits at the top level.
        if (model instanceof ElementBase) {
            graph = ((ElementBase) model).getGraph();
            if (model instanceof ElementGroup)
                parent = (ElementGroup) model;
        } else {
            graph = ((TreeGroup) model).getGraph();
        }

        InputDialog dirDialog = new InputDialog(getWorkbenchPart().getSite().getShell(), "Create metadata group",
                "Group name:", null, new DirectoryNameValidator(graph, parent, null));
        dirDialog.open();
        
        // JFace InputDialog returns null from getValue after a cancel, so both a cancel and an
        // empty name end the action without any change.
        String dirName = dirDialog.getValue();
        if (dirName == null || dirName.isEmpty()) {
            return;
        }
        
        // The id comes from the graph, so it is created before the group is attached to it.
        ElementGroup metaDir = new ElementGroup(graph.createMetadataGroupId());
        metaDir.setName(dirName);
        metaDir.setParent(parent);
        
        AddElementCommand cmd = new AddElementCommand();
        cmd.setElement(metaDir);
        cmd.setGraph(graph);
        // execute passes the command to the editor's command stack, so the new group can be undone
        // like any other edit.
        execute(cmd);
        
    }

}
