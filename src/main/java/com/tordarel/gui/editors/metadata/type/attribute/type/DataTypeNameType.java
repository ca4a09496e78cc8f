/*
 * Offers the field data type names and can build either the standard choice editor or, in advanced
 * mode, a FieldTypeCellEditor.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import com.tordarel.gui.FieldTypeCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class DataTypeNameType extends ChoiceAttributeType {

	/**
	 * This public list holds ten names. The editor items below are a separate nine-name array that
	 * leaves out "numeric".
	 */
	final public static String[] typeNames = { "boolean", "byte", "cbyte", "date", "decimal", "integer", "long", "number", "numeric", "string" };
	
	@Override
	public String[] getItems() {
		return new String[] { "boolean", "byte", "cbyte", "date", "decimal", "integer", "long", "number", "string" };
	}
	
	@Override
	public CellEditor getCellEditor(Composite parent) {
		return createCellEditor(parent, false);
	}
	
	/**
	 * When advanced is true it returns a FieldTypeCellEditor with the nine items; when false it
	 * returns the inherited ControlCellEditor.
	 */
	public CellEditor createCellEditor(Composite parent, boolean advanced) {
		if (advanced) {
			FieldTypeCellEditor editor = new FieldTypeCellEditor();
			editor.setItems(getItems());
			return editor;
		} else {
			// This must call the superclass version: this class's getCellEditor calls back here
			// with false, so calling it instead would recurse without end.
			return super.getCellEditor(parent);
		}
	}
	
}
