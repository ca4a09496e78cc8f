/*
 * Configures a join key cell editor for the edited component from its property type descriptor: an
 * optional key size, an optional title and an ordering flag.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.JoinKeyCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Join key property editor 
 *
 * @see JoinKeyCellEditor
 */
public class JoinKeyToolkit extends AbstractUIPropertyToolkit {
    
    
    /* (non-Javadoc)
     * @see com.tordarel.gui.propertytoolkit.UIPropertyToolkit#getEditor(org.eclipse.swt.widgets.Composite)
     */
	@Override
    public CellEditor getEditor(Composite parent) {
        ETLComponent component = (ETLComponent) getEditableValue(); 
        BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
		JoinKeyCellEditor cellEditor = new JoinKeyCellEditor(parent, component, true);
		
		// Size and title are set only when their attribute is present; otherwise the editor keeps
		// its own values.
		if(typeDescriptor.existAttribute("size")) {
			cellEditor.setKeySize(typeDescriptor.getIntAttribute("size"));
		}
		
		if(typeDescriptor.existAttribute("labels")) {
			cellEditor.setTitle(typeDescriptor.getStringAttribute("labels"));
		}
		
		// Unlike size and title, order is always set, and it falls back to false when the
		// attribute is missing.
		cellEditor.setOrder(typeDescriptor.getBooleanAttribute("order", false));
		
        return cellEditor;
    }
}
