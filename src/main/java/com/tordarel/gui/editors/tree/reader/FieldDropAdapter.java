/*
 * Turns drops onto the Clover fields viewer of an XmlMappingViewer into field mappings.
 * performDrop reads the dragged tree selection from LocalSelectionTransfer and resolves the drop
 * target to a field name, taken from either a String row or a FieldMetadata row. It then hands
 * each source and name to viewer.mapDroppedField and refreshes the viewer. validateDrop decides
 * beforehand whether the drop is allowed, and asks the viewer whether the mapping is consistent
 * when an input FieldModel is selected. determineLocation reports every location other than
 * LOCATION_NONE as LOCATION_ON, so the location test in validateDrop passes whenever the cursor is
 * over an item.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.FieldMapping;
import com.tordarel.gui.FieldModel;
import com.tordarel.gui.TextNodeMapping;
import com.tordarel.gui.TextNodeStep;
import com.tordarel.gui.TextStep;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.XmlTreeNode;
import com.tordarel.gui.model.FieldMetadata;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TransferData;

/**
 * drop adapter for the Clover fields viewer of the XmlMappingViewer
 */
class FieldDropAdapter extends ViewerDropAdapter implements DropTargetListener {
	
	private XmlMappingViewer viewer;

    /**
     * The superclass is bound to the inner Clover fields viewer, which is the drop target. The
     * outer viewer is kept to create mappings and refresh views.
     */
    public FieldDropAdapter(XmlMappingViewer viewer) {
        super(viewer.getCloverFieldsViewer());
        this.viewer = viewer;
    }

    @Override
    public boolean performDrop(Object data) {

        // The dragged selection comes from the shared LocalSelectionTransfer, and the data
        // argument is not used.
        IStructuredSelection selection = (IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection();
        
        // only Tree Selections can be dropped here
        if (!(selection instanceof TreeSelection)) {
            return false;
        }

        // obtain the target field
        Object target = this.getCurrentTarget();
        // The target row is either the "<new field>" placeholder string or an existing field's
        // metadata. Any other target rejects the drop.
        String targetFieldName;
        if (target instanceof String) {
            targetFieldName = (String) target;
        } else if (target instanceof FieldMetadata) {
            targetFieldName = ((FieldMetadata) target).getName().toString();
        } else {
            return false;
        }

        boolean returnValue = false;

        // Dropping on the placeholder creates one new field per dragged element. Elements of other
        // types are skipped, and the result is true if at least one mapping succeeds.
        if ("<new field>".equals(targetFieldName)) {
            // do a mapping for each dragged element
            Iterator<?> iterator = selection.iterator();
            while (iterator.hasNext()) {
                Object sourceObject = iterator.next();
                Object sourceChild;
                // An AncestorField is unwrapped only to derive the name. The wrapper itself,
                // sourceObject, is still what gets passed to mapDroppedField.
                if (sourceObject instanceof XMLNodeModel.AncestorField) {
                    sourceChild = ((XMLNodeModel.AncestorField) sourceObject).ancestorField;
                } else if (sourceObject instanceof XmlTreeNode) {
                    sourceChild = (XmlTreeNode)sourceObject;
                } else if (sourceObject instanceof FieldModel || sourceObject instanceof FieldMapping){
                    sourceChild = sourceObject;
                } else {
                    continue;
                }

                String cloverFieldName;
                // Text-node steps get the suffix "Value", and text-node mappings and text steps
                // get "Content". For example, a TextNodeStep whose node local name is "price"
                // proposes "priceValue".
                if(sourceChild instanceof TextNodeStep) {
                	cloverFieldName = ((TextNodeStep)sourceChild).getNodeModel().getLocalName()
					+ "Value";
                } else if(sourceChild instanceof TextNodeMapping) {
                	cloverFieldName = ((TextNodeMapping)sourceChild).getNodeModel().getLocalName()
					+ "Content";
                } else if(sourceChild instanceof TextStep) {
                	cloverFieldName = ((TextStep)sourceChild).getNodeModel().getLocalName()
					+ "Content";
                } else if (sourceChild instanceof FieldModel) {
                    cloverFieldName = ((FieldModel) sourceChild).getFieldName();
                } else if (sourceChild instanceof FieldMapping) {
                   cloverFieldName= ((FieldMapping)sourceChild).getName();
                } else {
                	// Any source that matched none of the branches above is named after its
                	// XmlTreeNode name.
                	cloverFieldName = ((XmlTreeNode)sourceChild).getName();
                }
                
                // The proposed name goes through resolveNewField before it is used as the target
                // of the new mapping.
                cloverFieldName = viewer.resolveNewField(cloverFieldName);
				if (viewer.mapDroppedField(sourceObject, cloverFieldName)) {
                    returnValue = true;
                }
            }
            viewer.refreshViews();
        } else {

            // Dropping on an existing field maps only the first selected element.
            returnValue = viewer.mapDroppedField(selection.getFirstElement(), targetFieldName);
        }

        viewer.refreshViews();
        return returnValue;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        // Validation reads the mapping tree viewer's current selection, not the transfer.
        IStructuredSelection selection = (IStructuredSelection) viewer.getMappingTreeViewer().getSelection();
        // An input FieldModel dragged onto a field or onto the placeholder is allowed only if the
        // viewer reports the source/target pair as consistent.
        if ((target instanceof FieldMetadata || (target instanceof String && target.equals("<new field>")))
                && (selection.getFirstElement() instanceof FieldModel)
                && ((FieldModel) selection.getFirstElement()).isInput()) {
            String targetField = (target instanceof FieldMetadata) ? ((FieldMetadata) target).getName().toString()
                    : (String) target;

            return viewer.isMappingConsistent(((FieldModel) selection.getFirstElement()).getFieldName(), targetField);
        } else {
            // Every other drop needs a non-null target, the cursor directly on an item, and a
            // local-selection transfer type.
            return target != null && this.getCurrentLocation() == LOCATION_ON
                    && LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
        }
    }

    @Override
    protected int determineLocation(DropTargetEvent event) {
    	// BEFORE and AFTER locations are folded into ON, so dropping near an item's edge still
    	// targets that item.
    	int location = super.determineLocation(event);
    	if(location != LOCATION_NONE) {
    		return LOCATION_ON;
    	} else {
    		return LOCATION_NONE;
    	}
    }
    
}
