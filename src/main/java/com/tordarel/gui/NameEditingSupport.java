/*
 * Renames a record or one of its fields from a column viewer's name cell. Input is checked against
 * the object-name rule, and the editor turns red with a tooltip while the input is invalid. A
 * valid name is normalized and set on the displayed metadata. It is also set on the matching
 * FieldMetadata in a copy of the selected GraphMetadata, and the manager then swaps the copy in
 * for the original. Editing the content provider's extra element adds a new field instead of
 * opening an editor.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class NameEditingSupport extends EditingSupport {
	private MetadataWidgetsManager metadataEditor;
	private MetadataWidgetsManager.MetadataTreeContentProvider contentProvider;
	
	public NameEditingSupport(ColumnViewer viewer, MetadataWidgetsManager metadataEditor,
			MetadataWidgetsManager.MetadataTreeContentProvider contentProvider) {
		super(viewer);
		this.metadataEditor = metadataEditor;
		this.contentProvider = contentProvider;
	}
	
	protected void setValue(Object element, Object value) {
		// A null value commits nothing.
		if (value == null) {
			return;
		}
		
	    String oldName;
		if (element instanceof DataFieldMetadata) {
			oldName = ((DataFieldMetadata) element).getName();
		} else if (element instanceof DataRecordMetadata) {
			oldName = ((DataRecordMetadata) element).getName();
		} else {
			throw new IllegalArgumentException("Unexpected element class " + element.getClass());
		}
		String newName = (String) value;
		// The raw input is compared before normalization, so input that only normalizes to the old
		// name still goes through the copy and replace.
		if (newName.equals(oldName)) {
			// don't commit unchanged values
			return;
		}
		
		newName = StringUtils.normalizeName(newName);
		
		// create copy metadata and modify the field key in the copy
		GraphMetadata editedMetadata = metadataEditor.getSelectedMetadata();
		// The copy is made before the displayed element is renamed.
		GraphMetadata newMetadata = editedMetadata.createCopy();
		FieldMetadata changedField;
		if (element instanceof DataFieldMetadata) {
			DataFieldMetadata field = (DataFieldMetadata) element;
			field.setName(newName);
			// find field metadata with the same number in the copied graph metadata
			changedField = newMetadata.getFields().get(0).getChildFields().get(field.getNumber());
		} else if (element instanceof DataRecordMetadata) {
			((DataRecordMetadata) element).setName(newName);
			// The record maps to the first top-level field of the copy. Its child fields are
			// indexed by field number, so field 3 maps to child 3.
			changedField = newMetadata.getFields().get(0);
		} else {
			throw new IllegalArgumentException("Unexpected element class " + element.getClass());
		}
		
		// Refreshes the row so the new name shows before the model swap.
		getViewer().update(element, null);
		
		// store changes in the model
		changedField.setName(new ExString(newName));
		// The manager gets both the original and the edited copy, so it can swap one for the
		// other.
		metadataEditor.replaceMetadata(editedMetadata, newMetadata);
	}
	
	protected Object getValue(Object element) {
		if (element instanceof DataFieldMetadata) {
			return ((DataFieldMetadata) element).getName();
		} else if (element instanceof DataRecordMetadata) {
			return ((DataRecordMetadata) element).getName();
		} else {
			throw new IllegalArgumentException("Unexpected element class " + element.getClass());
		}
	}
	
	protected CellEditor getCellEditor(Object element) {
		// A new text editor, parented on the viewer's control, is created for each edit and uses
		// the shared name validator.
		TextCellEditor cellEditor = new TextCellEditor((Composite)getViewer().getControl());
		cellEditor.setValidator(nameValidator);
		ErrorHighlighter.highlightErrors(cellEditor);
		return cellEditor;
	}
	
	protected boolean canEdit(Object element) {
		// The extra element is a placeholder row. Clicking it cancels any active edit, appends a
		// field and returns false, so no editor opens on the placeholder.
		if (element == contentProvider.getExtraElement()) {
			metadataEditor.getFieldsTree().cancelEditing();
			FieldMetadata newField = metadataEditor.addField();
			// select the newly added field
			try {
				// Finds the new field in the record metadata by its generated name so the tree can
				// select it.
				DataFieldMetadata field = metadataEditor.getRecordMetadata().getField(newField.getName().getValue());
				metadataEditor.getFieldsTree().setSelection(new StructuredSelection(field));
			} catch (MetadataException e) {
				// should not happen; the selection is not essential
			}
			return false;
		}
		
		// Only data fields and records are editable.
		return element instanceof DataFieldMetadata || element instanceof DataRecordMetadata;
	}
	
	/**
	 * Returns null for a valid name and an error message otherwise, which the cell editor reports.
	 */
	private ICellEditorValidator nameValidator = new ICellEditorValidator() {
		public String isValid(Object value) {
			if (!(value instanceof String)) {
				return "Value has to be String";
			}
			if (!StringUtils.isValidObjectName((String) value)) {
				// Empty input fails the name check and gets its own message. Any other failure
				// reports the pattern.
				if (((String)value).length() == 0) {
					return "Name cannot be empty";
				}
				return "Field name must match [_A-Za-z]+[_A-Za-z0-9]* regular expression";
			} else {
				//for this cell editor, returning null means the value is
				//valid
				return null;
			}
		}
	};
	
	/**
	 * Helper that gives a cell editor visual feedback for invalid input.
	 */
	public static class ErrorHighlighter {

		/**
		 * This implementation highlights error in cell editor inputs by changing background colour to red.
		 * 
		 * @param cellEditor
		 */
		public static void highlightErrors(final CellEditor cellEditor) {
			// The starting background is kept so it can be restored once the value is valid again.
			final Color backgound = cellEditor.getControl().getBackground();
			final Color errorBackgound = Display.getDefault().getSystemColor(SWT.COLOR_RED);

			cellEditor.addListener(new ICellEditorListener() {

				// Runs on every keystroke. It shows the editor's error message as a tooltip while
				// the value is invalid and clears it when the value becomes valid.
				public void editorValueChanged(boolean oldValidState, boolean newValidState) {
					Control cellEditorControl = cellEditor.getControl();
					if (cellEditor.isValueValid()) {
						cellEditorControl.setBackground(backgound);
						cellEditorControl.setToolTipText(null);
					} else {
						cellEditorControl.setBackground(errorBackgound);
						cellEditorControl.setToolTipText(cellEditor.getErrorMessage());
					}
				}

				public void cancelEditor() {
				}

				public void applyEditorValue() {
				}
			});

		}
	}
}
