package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Represents action for moving selected fields to the bottom.
 *
 */
public class MoveBottomAction extends MoveDownAction {

	/**
	 * Creates new instance of a given context.
	 * 
	 * @param metadataViewer
	 * @param commandStack
	 * @param indexColumn
	 */
	public MoveBottomAction(MetadataFieldsPanel metadataViewer, CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, commandStack, indexColumn);
	}
	
	@Override
	public void run() {
		FieldMetadata[] selectedFields = getSelectedFields();
		// Null means there is nothing to move.
		if (selectedFields == null) {
			return;
		}

		// The last selected field decides the distance. With 5 fields and the last one selected at
		// index 2, all selected fields shift by 5 - 2 - 1 = 2.
		FieldMetadata field = MetadataUtils.getLastSelectedField(getSelection());
		int fieldIndex = MetadataUtils.getFieldIndex(field);
		
		// Already at the bottom, so no command is executed.
		if (fieldIndex == field.getParentList().size() - 1) {
			return;
		}
		
		// get commands for moving fields
		commandStack.execute(MetadataUtils.createMoveFieldCommands(selectedFields, 
				field.getParentList().size() - fieldIndex - 1));
		
		// Reselects the moved fields so the selection follows them.
		setSelectedFields(selectedFields);
	}
	
}
