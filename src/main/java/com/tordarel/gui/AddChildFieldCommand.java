package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;

import java.util.List;

import org.eclipse.gef.commands.Command;

/**
 * Command that adds a metadata field to a parent field or recovers the original state
 * 
 */
public class AddChildFieldCommand extends Command {
	private FieldMetadata parentField;
	private FieldMetadata field;
	private int index;

	public AddChildFieldCommand(FieldMetadata field, int index, FieldMetadata parentField) {
		this.field = field;
		this.index = index;
		this.parentField = parentField;
	}

	@Override
	public void execute() {
		List<FieldMetadata> childFields = parentField.getChildFields();
		// An index beyond the end is ignored silently, but undo() still removes the first equal
		// field if one is present.
		if (index <= childFields.size()) {
			childFields.add(index, field);
		}
	}

	@Override
	public void undo() {
		// Removes by equality, so the first equal field goes, whatever its position.
		parentField.getChildFields().remove(field);
	}
}
