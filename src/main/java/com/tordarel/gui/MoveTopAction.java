package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Represents action for moving selected fields to the top.
 */
public class MoveTopAction extends MoveFieldUpAction {

	public MoveTopAction(MetadataFieldsPanel metadataViewer, CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, commandStack, indexColumn);
	}

	@Override
	public void run() {
		FieldMetadata[] selectedFields = getSelectedFields();
		if (selectedFields == null) {
			return;
		}
		// The first selected field decides the distance: all selected fields shift up by its index.
		int fieldIndex = MetadataUtils.getFieldIndex(MetadataUtils.getFirstSelectedField(getSelection()));
		// Already at the top: nothing moves and no command is pushed.
		if (fieldIndex == 0) {
			return;
		}
		// Every selected field moves by the same offset, so their relative gaps are kept. With the
		// first at index 3, all move up 3.
		commandStack.execute(MetadataUtils.createMoveFieldCommands(selectedFields, -fieldIndex));
		// Reselects the moved fields so the selection follows them.
		setSelectedFields(selectedFields);
	}

}
