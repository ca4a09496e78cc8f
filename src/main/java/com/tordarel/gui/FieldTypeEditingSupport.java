/*
 * Lets a column viewer edit the type of a DataFieldMetadata row through the shared field-type cell
 * editor. On a changed value, setValue updates the row's field in place, writes the same type into
 * a copy of the selected GraphMetadata, and hands the old and new metadata to the manager for
 * replacement. canEdit limits editing to DataFieldMetadata rows, and getValue and setValue rely on
 * that.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.type.CellEditorProvider;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataFieldMetadata;

public class FieldTypeEditingSupport extends EditingSupport {
	
	/**
	 * Supplies the currently selected graph metadata and performs the swap to the edited copy.
	 */
	private MetadataWidgetsManager manager;

	public FieldTypeEditingSupport(ColumnViewer viewer, MetadataWidgetsManager manager) {
		super(viewer);
		this.manager = manager;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof DataFieldMetadata) {
			DataFieldMetadata field = (DataFieldMetadata)element;
			String oldType = field.getTypeAsString();
			String newType = (String)value;
			// An unchanged type returns early, so no metadata copy is made and no replacement
			// reaches the manager.
			if (oldType.equals(newType)) {
				return;
			}
			
            GraphMetadata editedMetadata = manager.getSelectedMetadata();
            // The copy is taken before the row's field is changed and is then edited on its own,
            // so the manager receives the untouched original alongside the edited copy.
            GraphMetadata newMetadata = editedMetadata.createCopy();
            
            field.setTypeAsString(newType);
            // The matching field is found by position: child number field.getNumber() of the first
            // top-level field in the copy, e.g. number 2 selects the third child.
            FieldMetadata changedField = newMetadata.getFields().get(0).getChildFields().get(field.getNumber());

            getViewer().update(element, null);
            changedField.setType(new ExString(newType));

            manager.replaceMetadata(editedMetadata, newMetadata);
		} else {
			throw new IllegalArgumentException("Unexpected element class " + element.getClass());
		}
	}

	@Override
	protected Object getValue(Object element) {
		// Casts without a check because canEdit only allows DataFieldMetadata elements.
		return ((DataFieldMetadata)element).getTypeAsString();
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// The shared field-type editor is created on the viewer's control on every call to
		// getCellEditor.
		CellEditor editor = ((CellEditorProvider) TypeCellEditors.FIELD_TYPE).getCellEditor();
		editor.create((Composite) getViewer().getControl());
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof DataFieldMetadata;
	}

}
