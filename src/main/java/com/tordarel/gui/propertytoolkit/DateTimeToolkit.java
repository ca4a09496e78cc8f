/*
 * Opens a date cell editor for date-time properties, formatting values with the library's default
 * date-time pattern.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.DateCellEditor;

import java.text.SimpleDateFormat;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.data.Defaults;

/**
 * Property editor for date-time values, using the default date-time format.
 */
public class DateTimeToolkit extends AbstractUIPropertyToolkit {
    				
    /**
     * Each toolkit instance has one formatter, and it is handed to every editor that instance
     * creates.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(Defaults.DEFAULT_DATETIME_FORMAT);
       	
    /**
     * @see com.tordarel.gui.propertytoolkit.UIPropertyToolkit#getEditor(org.eclipse.swt.widgets.Composite)
     */
    public CellEditor getEditor(Composite parent) {
    	return new DateCellEditor(parent, dateFormat);
    }
}
