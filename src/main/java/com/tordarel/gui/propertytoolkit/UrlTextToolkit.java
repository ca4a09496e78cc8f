/*
 * Edits a URL-valued property as plain text, with labels from PropertyLabelProvider and a
 * validator that checks the URL syntax.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class UrlTextToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		return new TextCellEditor(parent);
	}

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new PropertyLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
		}
		return labelProvider;
	}

	@Override
	public ICellEditorValidator getValidator() {
		return new ICellEditorValidator() {

			@Override
			public String isValid(Object value) {
				// Null and blank input both count as valid, so the property can be cleared.
				if (value == null){
					return null;
				}
				String s = value.toString().trim();
				if (s.length() == 0) {
					return null;
				}
				try {
					// When the element belongs to a graph, references in the text are first
					// resolved through the graph's resolver, and the check applies to the resolved
					// string.
					if (getEditableValue() instanceof ElementBase && ((ElementBase) getEditableValue()).getGraph() != null) {
						s = ((ElementBase)getEditableValue()).getGraph().getRefResolver().resolveRef(s);
					}
					new URL(s);
				} catch (MalformedURLException se) {
					return "Bad URL format";
				}
				return null;		
			}
		};
	}
}
