/*
 * Pastes the fields held in the field clipboard into the metadata tree as one compound command.
 * isEnabled refuses an empty clipboard, a missing selection, and a single selected field without a
 * parent field. run picks a parent and an insert index from the selection. It gives the clipboard
 * fields that parent, copies them, and adds the copies at consecutive indexes. It then refreshes
 * the viewer and selects the copies.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.FieldContentsHolder;
import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Metadata fields 'paste' action.
 */
public class PasteFieldsAction extends MetadataAction {

    public PasteFieldsAction(MetadataFieldsPanel metadataViewer, FieldContentsHolder fieldClipboard,
            CommandStack commandStack, TreeColumn indexColumn) {
        super(metadataViewer, fieldClipboard, commandStack, indexColumn);
    }

    @Override
    public boolean isEnabled() {
        FieldMetadata[] fields = getSelectedFields();
        if (fields == null) {
            return false;
        }
        // A lone selected field with no parent field is a top-level record, and nothing can be
        // pasted as its sibling.
        if (fields.length == 1 && fields[0].getParentField() == null) {
            return false;
        }
        if (fieldClipboard.getContents().isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        IStructuredSelection selection = getSelection();

        FieldMetadata lastSelectedField = MetadataUtils.getLastSelectedField(selection);

        int index;

        FieldMetadata currentFieldMetadata;
        GraphMetadata currentGraphMetadata;
        if (lastSelectedField == null) {
            // nothing is selected

            // field will be paste into first record
            FieldMetadata record = getMetadata().getFields().get(0);
            // insert to last position
            index = record.getChildFields().size();

            currentFieldMetadata = record;
            currentGraphMetadata = record.getParentMetadata();
        } else {
            // field will be inserted "after" selected field
            index = MetadataUtils.getFieldIndex(lastSelectedField) + 1;
            currentFieldMetadata = lastSelectedField.getParentField();
            currentGraphMetadata = lastSelectedField.getParentMetadata();
        }

        CompoundCommand command = new CompoundCommand();

        List<FieldMetadata> fields = fieldClipboard.getContents();
        for (FieldMetadata field : fields) {
            // The parents are set on the clipboard fields before copying, so the insert commands
            // can read the parent back from each copy.
            field.setParentField(currentFieldMetadata);
            field.setParentMetadata(currentGraphMetadata);
        }
        FieldMetadata[] fieldArray = fields.toArray(new FieldMetadata[fields.size()]);
        // Copies are inserted and the clipboard keeps its own fields.
        FieldMetadata[] copies = MetadataUtils.createCopy(fieldArray);
        for (FieldMetadata field : copies) {

            AddChildFieldCommand insertCommand = new AddChildFieldCommand(field, index, field.getParentField());
            command.add(insertCommand);

            // Each following copy goes one slot further, so two copies starting at 3 land at 3 and
            // 4 in clipboard order.
            index++;
        }

        // All inserts run as one compound command on the stack.
        commandStack.execute(command);
        metadataViewer.getViewer().refresh();
        setSelectedFields(copies);
    }

}
