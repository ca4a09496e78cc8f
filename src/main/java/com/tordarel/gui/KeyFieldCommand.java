/*
 * Adds or removes one field's name in its parent metadata's key-field list as an undoable command,
 * keeping the existing order of the key names.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.LinkedHashSet;

import org.eclipse.gef.commands.Command;
import org.aldetec.util.KeyFieldNamesUtils;

/**
 * Command for adding/removing key field in metadata key.
 */
public class KeyFieldCommand extends Command {

	private boolean adding;
	private FieldMetadata field;
	private ExString previousKeyNames;

	public KeyFieldCommand(FieldMetadata field, boolean add) {
		this.adding = add;
		this.field = field;
	}

	@Override
	public void execute() {
		// Saved before any change so that undo restores it exactly, including null; a null value
		// is parsed as an empty list.
		previousKeyNames = field.getParentMetadata().getKeyFieldNames();
		LinkedHashSet<String> fieldNames = new LinkedHashSet<String>(KeyFieldNamesUtils
				.getFieldNamesAsList(previousKeyNames == null ? "" : previousKeyNames.toString()));
		// Adding a name that is already present, or removing one that is absent, leaves the set
		// unchanged, but a fresh key value is still written.
		updateFieldNames(fieldNames);
		String newKey = KeyFieldNamesUtils.getFieldNamesAsString(fieldNames);
		field.getParentMetadata().setKeyFieldNames(new ExString(newKey));
	}

	private void updateFieldNames(LinkedHashSet<String> fieldNames) {
		final String fieldName = field.getName().toString();
		if (fieldNames.contains(fieldName)) {
			if (!this.adding) {
				fieldNames.remove(fieldName);
			}
		} else {
			if (this.adding) {
				fieldNames.add(fieldName);
			}
		}
	}

	@Override
	public void undo() {
		field.getParentMetadata().setKeyFieldNames(previousKeyNames);
	}

}
