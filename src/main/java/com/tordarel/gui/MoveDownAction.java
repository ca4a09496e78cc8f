/*
 * Moves the selected metadata fields one position down through a command on the command stack, and
 * keeps them selected afterwards.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.TreeColumn;

public class MoveDownAction extends AbstractFieldAction {

	public MoveDownAction(MetadataFieldsPanel metadataViewer, CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, commandStack, indexColumn);
	}

	@Override
	public boolean isEnabled() {
		// Disabled when the last selected field already sits at the end of its parent list; with 4
		// fields, index 3 disables it.
		if (!isFieldActionEnabled())
			return false;
		FieldMetadata lastField = MetadataUtils.getLastSelectedField(getSelection());
		List<FieldMetadata> parentList = lastField.getParentList();
		int index = parentList.indexOf(lastField);
		if (index == parentList.size() - 1)
			return false;
		return true;
	}

	@Override
	public void run() {
		FieldMetadata[] selectedFields = getSelectedFields();
		if (selectedFields == null)
			return;
		
		FieldMetadata field = MetadataUtils.getLastSelectedField(getSelection());
		int fieldIndex = MetadataUtils.getFieldIndex(field);
		// Same end-of-list check as isEnabled, repeated so run does nothing at the end even if
		// called while disabled.
		if (fieldIndex == field.getParentList().size() - 1)
			return;
		
		commandStack.execute(MetadataUtils.createMoveFieldCommands(selectedFields, 1));
		
		setSelectedFields(selectedFields);
	}
}
