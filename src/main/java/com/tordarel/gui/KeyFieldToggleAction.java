/*
 * Toggles whether the selected fields of one record belong to that record's key, running the
 * change through the command stack. The action is enabled only for a non-empty selection inside a
 * single record that is not a top-level field. run adds to the key only the selected fields not
 * yet in it; when every selected field is already a key field, it removes all of them instead.
 * hasFieldsToAddToKey applies the same test, so callers can tell which way the toggle will go.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.util.KeyFieldNamesUtils;

public class KeyFieldToggleAction extends AbstractMetadataAction {

	public KeyFieldToggleAction(MetadataFieldsPanel metadataViewer, CommandStack commandStack, TreeColumn indexColumn){
		super(metadataViewer, commandStack, indexColumn);
	}

	@Override
	public boolean isEnabled() {
		return canToggleKeyField();
	}

	protected boolean canToggleKeyField() {
		IStructuredSelection selection = getSelection();
		if (selection.isEmpty())
			return false; // nothing selected
		if (! MetadataUtils.isSameRecord(selection))
			return false; // several records selected
		if (MetadataUtils.isTopLevelField(selection))
			return false; // top-level field selected
		return true;
	}

	@Override
	public void run() {
		FieldMetadata[] selectedFields = getSelectedFields();
		if (selectedFields == null || selectedFields.length == 0)
			return;

		// Key names come from the first field's parent only; canToggleKeyField enables the action
		// just for selections within one record.
		LinkedHashSet<String> currentKeyFieldNames = getCurrentKeyFieldNames(selectedFields[0]);
		
		// it makes much more sense to add fields to key or to just remove them from key
		// given that new fields should be "hierarchically" added to key (more descendant first)
		boolean addToKey = true;
		List<FieldMetadata> fieldsToAddToKey = findFieldsToAddToKey(selectedFields, currentKeyFieldNames);
		if (fieldsToAddToKey.isEmpty()) {
			// E.g. key {a,b} with a and b selected adds nothing, so both are removed; with a and c
			// selected only c is added and a stays in the key.
			addToKey = false; // no fields to be added to key, that means all fields should be removed
		}
		FieldMetadata[] fieldToAddToKeyArray = fieldsToAddToKey.toArray(new FieldMetadata[fieldsToAddToKey.size()]);

		commandStack.execute(MetadataUtils.createChangeKeyCommands(addToKey ? fieldToAddToKeyArray : selectedFields, addToKey));
		refreshAfterChange(selectedFields);
	}

	private LinkedHashSet<String> getCurrentKeyFieldNames(FieldMetadata field) {
		ExString key = field.getParentMetadata().getKeyFieldNames();
		// A null key is replaced by an empty string before parsing into names.
		LinkedHashSet<String> fieldNames = new LinkedHashSet<String>(KeyFieldNamesUtils.getFieldNamesAsList(
				key == null ? "" : key.toString()));
		return fieldNames;
	}

	private List<FieldMetadata> findFieldsToAddToKey(FieldMetadata[] selectedFields,
			LinkedHashSet<String> currentKeyFieldNames) {
		List<FieldMetadata> fieldsToAddToKey = new ArrayList<FieldMetadata>();
		for (FieldMetadata selectedField : selectedFields) {
			String selectedFieldName = selectedField.getName().toString();
			if (!currentKeyFieldNames.contains(selectedFieldName)) {
				fieldsToAddToKey.add(selectedField);
			}
		}
		return fieldsToAddToKey;
	}

	public boolean hasFieldsToAddToKey() {
		FieldMetadata[] selectedFields = getSelectedFields();
		if (selectedFields == null || selectedFields.length == 0) {
			// With nothing selected this still reports true, the add direction.
			return true;
		}
		
		LinkedHashSet<String> currentKeyFieldNames = getCurrentKeyFieldNames(selectedFields[0]);
		List<FieldMetadata> fieldsToAddToKey = findFieldsToAddToKey(selectedFields, currentKeyFieldNames);
		return !fieldsToAddToKey.isEmpty();
	}
}
