/*
 * Abstract base for dialog-button cell editors that store text and return a value converted to the
 * type given at construction. The label shows the label provider's text for the value, or the
 * value's own toString when there is no provider. The style constructor never sets a provider, so
 * it always uses toString; a null value shows an empty label.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.utils.StringValueConverter;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Identically to DialogCellEditor, this cell editor own modifier which can normalize cell editor value. 
 * 
 */
public abstract class CommonDialogCellEditor extends DialogCellEditor {
	
	private Class type;
	
	private ILabelProvider labelProvider;
	
	public CommonDialogCellEditor(Composite parent, Class type, ILabelProvider lp) {
		super(parent);
		this.type = type;
		this.labelProvider = lp;
	}
    
	public CommonDialogCellEditor(Composite parent, int style, Class type) {
		super(parent, style);
		this.type = type;
	}
	
	@Override
	protected Object doGetValue() {
		return StringValueConverter.convert(super.doGetValue(), type);
	}
	
	@Override
	protected void doSetValue(Object value) {
		super.doSetValue(StringValueConverter.toStringOrEmpty(value));
	}
	
	@Override
	protected void updateContents(Object value) {
        Label label = getDefaultLabel();
        
        if (value == null) {
            label.setText("");//$NON-NLS-1$
            return;
        }

    	label.setText(labelProvider == null ? value.toString() : labelProvider.getText(value));
	}
	

}
