/*
 * Edits a text property in a multi-line editor switched to the Java editor type, with a lazily
 * built text label provider shared by the editor and the property view.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.dialogs.TextEditorDialog.EditorType;
import com.tordarel.gui.jface.viewers.MultiLineTextCellEditor;
import com.tordarel.gui.model.ElementBase;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * Prefers {@link MultiLineTextCellEditor} to be used for editing the property.
 */
public class UIEditableJavaMultiLineTextPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		MultiLineTextCellEditor editor = new MultiLineTextCellEditor(parent, getLabelProvider());
		// Selects the Java editor type on the editor after it is constructed; the XML toolkit
		// differs only in this value.
		editor.setEditorType(EditorType.JAVA_EDITOR);
		return editor;
	}
	
	@Override
	public ILabelProvider getLabelProvider() {
		// The provider is built on the first call and kept in the inherited field, so repeated
		// calls return the same instance.
		if (labelProvider == null) {
			labelProvider = new TextLabelProvider((ElementBase) getEditableValue(), 
					getPropertyDescriptor());
		}
		return labelProvider;
	}
}
