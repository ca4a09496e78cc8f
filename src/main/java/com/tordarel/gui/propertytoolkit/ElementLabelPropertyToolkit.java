/*
 * Edits the property in a multi-line text cell editor. That editor shares this toolkit's label
 * provider, a DelimitedTextLabelProvider that is created on first request and reused after that.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.MultiLineTextCellEditor;
import com.tordarel.gui.model.ElementBase;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

public class ElementLabelPropertyToolkit extends AbstractUIPropertyToolkit {
    
    public ElementLabelPropertyToolkit() {
    }

    @Override
    public CellEditor getEditor(Composite composite) {
        return new MultiLineTextCellEditor(composite, getLabelProvider());
    }
    
    @Override
    public ILabelProvider getLabelProvider() {
        if (labelProvider == null) {
            labelProvider = new DelimitedTextLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor());
        }
        
        return labelProvider;
    }

}
