/*
 * Lets the mapping tree accept drops. validateDrop decides for each target whether the dragged
 * field may land there, and performDrop asks the viewer to map the first selected field onto the
 * current target and then refreshes the views. Both methods read the dragged field from the Clover
 * fields viewer's selection, not from the transfer data.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.FieldModel;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.jface.ElementTarget;
import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop adapter of the mapping tree of the XmlMappingViewer: maps the Clover field dragged from the fields viewer.
 */
class TreeDropAdapter extends ViewerDropAdapter implements DropTargetListener {

    /** XML mapping viewer this drop adapter works with. */
    private final XmlMappingViewer viewer;

    /**
     * The superclass tracks the current target and drop location on the mapping tree viewer.
     */
    public TreeDropAdapter(XmlMappingViewer viewer) {
        super(viewer.getMappingTreeViewer());
        this.viewer = viewer;
    }

    @Override
    public boolean performDrop(Object data) {
        IStructuredSelection selection = (IStructuredSelection) viewer
                .getCloverFieldsViewer().getSelection();
        // A tree-shaped selection is refused outright.
        if (selection instanceof TreeSelection) {
            return false;
        }
        if (!(selection.getFirstElement() instanceof FieldMetadata)) {
            return false;
        }

        // The field's name value is passed on, and mapDroppedField decides whether the mapping
        // succeeds. The views are refreshed whatever the result.
        boolean value = viewer.mapDroppedField(getCurrentTarget(),
                ((FieldMetadata) selection.getFirstElement()).getName()
                        .getValue());
        viewer.refreshViews();

        return value;
    }

    @Override
    public boolean validateDrop(Object target, int operation,
            TransferData transferType) {
        IStructuredSelection selection = (IStructuredSelection) viewer
                .getCloverFieldsViewer().getSelection();
        // An input FieldModel target accepts the drop only when the viewer finds the pairing of
        // its field name with the dragged field's name consistent.
        if (target instanceof FieldModel
                && selection.getFirstElement() instanceof FieldMetadata
                && ((FieldModel) target).isInput()) {
            return viewer.isMappingConsistent(((FieldModel) target).getFieldName(),
                    ((FieldMetadata) selection.getFirstElement()).getName()
                            .toString());
        }
        // ElementTarget targets never accept a drop.
        if (target instanceof ElementTarget) {
            return false;
        }

        // Any other target accepts only a drop directly onto a non-null item that is not an
        // XMLNodeModel, carrying the local selection type. Drops before or after an item are
        // refused.
        if (target != null
                && getCurrentLocation() == LOCATION_ON
                && LocalSelectionTransfer.getTransfer().isSupportedType(
                        transferType) && !(target instanceof XMLNodeModel)) {
            return true;
        }

        return false;
    }
}
