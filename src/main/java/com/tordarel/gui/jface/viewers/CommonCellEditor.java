/*
 * Text cell editor that stores text but returns a typed value. Values set into it pass through
 * StringValueConverter.toStringOrEmpty, and text read back is converted to the type fixed at
 * construction, using the optional Format. The format is null unless the four-argument constructor
 * or setFormat supplies it, and setFormat can replace it at any time.
 */
package com.tordarel.gui.jface.viewers;

import java.text.Format;

import com.tordarel.gui.utils.StringValueConverter;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Identically to TextCellEditor, this cell editor own modifier which can normalize cell editor value.
 * 
 */
public class CommonCellEditor extends TextCellEditor {
	
	private Class<?> type;

    protected Format format;

	public CommonCellEditor(Class<?> type) {
        super();
		this.type = type;
	}
	
	public CommonCellEditor(Composite parent, Class<?> type) {
        super(parent);
		this.type = type;
	}
	
	public CommonCellEditor(Composite parent, int style, Class<?> type) {
        this(parent, style, type, null);
	}
    
    public CommonCellEditor(Composite parent, int style, Class<?> type, Format format) {
        super(parent, style);
        this.type = type;
        this.format = format;
    }
	
	public Class<?> getType() {
        return type;
	}
	
	@Override
	protected Object doGetValue() {
		return StringValueConverter.convertWithFormat(super.doGetValue(), type, format);
	}
	
	@Override
	protected void doSetValue(Object value) {
		super.doSetValue(StringValueConverter.toStringOrEmpty(value));
	}

    public void setFormat(Format format) {
        this.format = format;
    }

}
