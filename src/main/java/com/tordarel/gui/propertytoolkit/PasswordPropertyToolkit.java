/*
 * Edits string values in a cell editor created with the SWT.PASSWORD style, and shows them through
 * a PasswordLabelProvider that is created on first request and cached.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PasswordPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
                return new CommonCellEditor(composite, SWT.PASSWORD, ExString.class);
	}

	@Override
	public ILabelProvider getLabelProvider() {
        // This replaces the inherited label provider, so the displayed text comes from
        // PasswordLabelProvider rather than a plain text provider.
        if(labelProvider == null) {
        	labelProvider = new PasswordLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
        }
        
        return labelProvider;
	}

}
