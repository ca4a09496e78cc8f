/*
 * Edits a date cell by opening a calendar dialog seeded from the cell's current ExDate value. The
 * three constructors differ only in the DateFormat handed to EditableDialogCellEditor, and that
 * inherited format is later attached to each picked value. If the dialog is confirmed,
 * openDialogBox wraps the chosen date in a new ExDate; on cancel it returns the original value
 * object.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.CalendarDialog;
import com.tordarel.gui.model.primitive.ExDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * This cell editor opens a dialog used to select a date
 */
public class DateCellEditor extends EditableDialogCellEditor {
    
	private static final TextResource defaultTitle = GraphEditor.getResources().createText("DateCellEditor.EditorTitle", "Get date");
    
    public DateCellEditor(Composite parent) {
        // Without an explicit format, values use this fixed pattern with English day and month
        // names, e.g. "Mon Jan 05 14:30:00 CET 2015", so the text does not vary with the user's
        // locale.
        super(parent, SWT.NONE, ExDate.class, new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH) );
    }
    
    /**
     * 
     * @param parent
     * @param format - date format
     */
    public DateCellEditor(Composite parent, DateFormat format) {
        super(parent, SWT.NONE, ExDate.class, format );
    }
    
    /**
     * 
     * @param parent
     * @param format - date format
     */
    public DateCellEditor(Composite parent, String format) {
    	// This SimpleDateFormat is built with the default locale, unlike the no-format
    	// constructor, so day and month names follow the user's locale.
    	this(parent, new SimpleDateFormat(format));
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control)
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		// The cast assumes the cell holds an ExDate, matching the value class given to the
		// superclass.
		ExDate value = (ExDate) getValue();
		// The current ExDate supplies the dialog's starting date, with a fresh Date of the current
		// moment passed as the first argument.
		CalendarDialog dialog = new CalendarDialog(cellEditorWindow.getShell(), value.getValue(new Date(), null));
		dialog.create();
	    if (dialog.open() != Window.OK) {
	    	return value;
	    }
	    ExDate dialogValue = new ExDate(dialog.getDate());
	    // The inherited format is copied onto the new value so that it renders with the same
	    // pattern as the editor.
	    dialogValue.setFormat(format);
	    return dialogValue;
	}
}
