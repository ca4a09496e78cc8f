/*
 * Edits an XML mapping property in a multi-line text cell editor switched to XML mode, passing it
 * the default mapping loaded under the key "xmlReader".
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.dialogs.TextEditorDialog;
import com.tordarel.gui.jface.viewers.MultiLineTextCellEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.utils.DefaultMappings;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

public class UIXmlMappingPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
        MultiLineTextCellEditor editor = new MultiLineTextCellEditor(parent, getLabelProvider(), DefaultMappings.loadDefaultMapping("xmlReader"));
        editor.setEditorType(TextEditorDialog.EditorType.XML_EDITOR);
        return editor;
	}
    
    @Override
    public ILabelProvider getLabelProvider() {
        // Created on first request and cached in the inherited field, so later calls return the
        // same DelimitedTextLabelProvider.
        if (labelProvider == null) {
            labelProvider = new DelimitedTextLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor());
        }
        return labelProvider;
    }

}
