package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.TreeColumn;

public class MoveFieldUpAction extends AbstractMetadataAction {

    public MoveFieldUpAction(MetadataFieldsPanel metadataViewer, CommandStack commandStack,
            TreeColumn indexColumn) {
        super(metadataViewer, commandStack, indexColumn);
    }

    @Override
    public boolean isEnabled() {
        if (!super.hasSelection()) {
            return false;
        }

        // The enabled state depends only on the first selected field; it cannot move up once it is
        // already at index 0 of its parent list.
        FieldMetadata firstField = MetadataUtils.getFirstSelectedField(super.getSelection());
        List<FieldMetadata> parentList = firstField.getParentList();
        int index = parentList.indexOf(firstField);
        //we want to move the field backward, so we make sure the index is greater than 0

        if (index == 0) {
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        FieldMetadata[] selectedFields = super.getSelectedFields();
        if (selectedFields == null) {
            return;
        }

        FieldMetadata firstField = MetadataUtils.getFirstSelectedField(super.getSelection());
        int index = MetadataUtils.getFieldIndex(firstField);
        //the list can be moved if the first field is not on the first position
        if (index == 0) {
            return;
        }
        super.commandStack.execute(MetadataUtils.createMoveFieldCommands(selectedFields, -1));
        // Reselect the moved fields so the selection follows them to their new positions.
        super.setSelectedFields(selectedFields);
    }
}
