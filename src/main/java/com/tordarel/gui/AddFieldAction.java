/*
 * Adds a new string field under the metadata's first top-level field. The addition goes through
 * the command stack, so it can be undone. The viewer is then refreshed so the new row exists
 * before it is selected.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.TreeColumn;

public class AddFieldAction extends AbstractMetadataAction {
	
	private static final String TYPE_NAME = "field";
	
	public AddFieldAction(MetadataFieldsPanel metadataViewer, CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, commandStack, indexColumn);
	}

	@Override
	public boolean isEnabled() {
		return canRun();
	}
	
	@Override
	public void run() {
		// insert child to the root field
		AddFieldToMetadataCommand addFieldCommand = new AddFieldToMetadataCommand(generateFieldName(getMetadata().getFields().get(0)), getMetadata());
		commandStack.execute(addFieldCommand);
		metadataViewer.getViewer().refresh();
		setSelectedFields(new FieldMetadata[] { addFieldCommand.getField() });
	}

	/**
	 * @return first field name not yet used under the given parent field
	 */
	private String generateFieldName(FieldMetadata parentField) {
		// Counts up from the child count plus one until the name is free. For example, with three
		// children named field1, field2 and field4, it tries field4 and then returns field5.
		int index = parentField.getChildFields().size() + 1;
		while (true) {
			String result = TYPE_NAME + (index);
			if (!MetadataUtils.nameExists(result, parentField))
				return result;
			index++;
		}
	}
}
