/*
 * Edits a text property in a MultiLineCellEditor, with labels from a lazily created, cached text
 * label provider.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.MultiLineCellEditor;
import com.tordarel.gui.model.ElementBase;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * UI toolkit based on {@link MultiLineCellEditor}.
 */
public class UIEditableMultiLineTextPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		// Unlike the Java and XML variants, this editor is not given the label provider; it gets
		// only the parent and true.
		return new MultiLineCellEditor(parent, true);
	}
	
	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new TextLabelProvider((ElementBase) getEditableValue(), 
					getPropertyDescriptor());
		}
		return labelProvider;
	}
}
