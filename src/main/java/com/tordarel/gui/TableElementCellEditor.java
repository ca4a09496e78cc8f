/*
 * Cell editor that places the base editor's control and a small "..." push button side by side in
 * a two-column composite with no margins or spacing. Button clicks are not handled here but passed
 * on to every listener added through addSelectionListener.
 */
package com.tordarel.gui;

import com.tordarel.gui.jface.viewers.CommonCellEditor;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TableElementCellEditor extends CommonCellEditor {

    /**
     * Default style used by the two-argument constructor: a single-line control.
     */
    private static final int editorStyle = SWT.SINGLE;

    private List<SelectionListener> selectionListeners = new LinkedList<SelectionListener>();
    
	public TableElementCellEditor(Composite parent, @SuppressWarnings("rawtypes") Class type) {
		super(parent, editorStyle, type);
	}
	
    public TableElementCellEditor(Composite parent, int style, @SuppressWarnings("rawtypes") Class type) {
		super(parent, style, type);
	}

    protected Control createControl(Composite parent) {
    	Composite composite = new Composite(parent, SWT.NONE);
    	composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	GridLayout gridLayout = new GridLayout(2, false);
    	gridLayout.marginWidth = 0;
    	gridLayout.marginRight = 0;
    	gridLayout.marginLeft = 0;
    	gridLayout.marginBottom = 0;
    	gridLayout.marginHeight = 0;
    	gridLayout.marginTop = 0;
    	gridLayout.horizontalSpacing = 0;
    	gridLayout.verticalSpacing = 0;
    	composite.setLayout(gridLayout);
    	
    	// The base control fills and takes all spare width, so the button stays at the right edge.
    	Control control = super.createControl(composite);
    	control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	
        Button button = new Button(composite, SWT.PUSH);
        GridData gridData = new GridData(SWT.END, SWT.TOP, false , true);
        button.setLayoutData(gridData);
        button.setText("...");
        FontData[] fontDataArray = button.getFont().getFontData();
        // Only the first FontData is used, because the loop breaks after one pass; its name and
        // style are kept but the size is set to 5 points to keep the button narrow.
        for (FontData fontData : fontDataArray) {
        	button.setFont(new Font(button.getDisplay(), fontData.getName(), 5, fontData.getStyle()));
			break;
        }

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	fireSelection(e);
            }
        });
        // The composite, not the base control, becomes the editor's control, so both widgets are
        // laid out and shown together.
        return composite;
	}
    
    protected void fireSelection(SelectionEvent e) {
    	// Listeners are called in the order they were added; one added twice is called twice.
    	for (SelectionListener listener: selectionListeners) {
			listener.widgetSelected(e);
		}
	}
    
    public void addSelectionListener(SelectionListener listener) {
    	// The listener must not be null, since fireSelection calls each stored entry directly.
    	selectionListeners.add(listener);
    }

}
