/*
 * Single-URL panel with a "File URL:" label and an editable combo whose drop-down holds history
 * entries. currentElement follows whatever is typed, while lastElement remembers the value last
 * announced through fireFileSelectionChanged. Pressing Enter always announces the text with the
 * flag true; picking a list entry announces it with false only when it differs from lastElement.
 * On focus, a URL that resolves to an existing directory gets a trailing slash and the caret is
 * moved to the end. setElements must run before getElements, since currentElement is null until
 * then or until the text is first modified.
 */
package com.tordarel.gui;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.utils.ResourceUtil;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

class MultiFileSelector extends URLDialogPanel {
	
	private Combo combo;

	private URLDialogDataElement currentElement;
    private URLDialogDataElement lastElement;
    
	public MultiFileSelector(Composite parent, int style) {
		super(parent, style);
		
        // Two columns: the label's composite on the left, the combo filling the rest.
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginTop = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        Composite compositeDesc = new Composite(this, SWT.NONE);
        compositeDesc.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        GridLayout gridLayoutDesc = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginTop = 2;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        compositeDesc.setLayout(gridLayoutDesc);
        
        Label label = new Label(compositeDesc, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        label.setText("File URL:   ");

        combo = new Combo(this, SWT.BORDER);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        
        // keep the mouse wheel from changing the value of any combo
        combo.getDisplay().addFilter(SWT.MouseWheel, new Listener() {
			
			public void handleEvent(Event e) {
				if (e.widget instanceof Combo) {
					e.doit = false;
				} 
			}
			
		});
        
        combo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) 
            {
                // Every text change replaces currentElement, so getElements sees typed text
                // without any change being fired.
                currentElement = new URLDialogDataElement(combo.getText());
            }
        });
        
        combo.addKeyListener(new KeyAdapter(){
        	public void keyPressed(KeyEvent e) {
        		// Enter or Return fires even when the text equals lastElement, and records it as
        		// the new lastElement.
        		if (e.character == '\n' || e.character == '\r') {
                	fireFileSelectionChanged(lastElement = new URLDialogDataElement(combo.getText()), true);
                }
        	}
        });
        
        combo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected( final SelectionEvent e) {
            	currentElement = new URLDialogDataElement(combo.getText());
            	// With lastElement "data/in.txt", picking "data/out.txt" fires with false and
            	// updates lastElement; picking "data/out.txt" again fires nothing. Before
            	// setElements runs, lastElement is null and a selection fires nothing.
            	if (lastElement != null && !combo.getText().equals(lastElement.getURLDataOriginal())) {
            		fireFileSelectionChanged(lastElement = currentElement, false);
            	}
            }
        });
        
        combo.addFocusListener(new FocusAdapter(){
        	@Override
        	public void focusGained(FocusEvent e) {
        		super.focusGained(e);
        		URLDialogDataElement[] elements = getElements();
        		// Runs only when the combo holds exactly one non-empty URL.
        		if(elements != null && elements.length == 1){
        			ETLGraph graph = URLDialogDataElement.getGraph();
        			URL contextURL = null;
        			// Without a graph the context URL stays null and the resolved URL is looked up
        			// with no project context.
        			if (graph != null){
        				contextURL = graph.getProjectURL();
        			}
        			ICommonResource resource = ResourceUtil.getResource(graph, contextURL, elements[0].getURLDataResolved());
        			if(resource != null && 
        					resource.exists() && 
        					resource.isDirectory()) {
        				// The check uses the resolved URL but the slash goes onto the original
        				// text, e.g. "data-in" becomes "data-in/" and the caret moves to position
        				// 8; setText also fires the modify listener, refreshing currentElement.
        				if (!elements[0].getURLDataResolved().endsWith("/"))
        					combo.setText(elements[0].getURLDataOriginal() + "/");
        				int stringLength = combo.getText().length();
        				combo.setSelection(new Point(stringLength, stringLength));
        			}
        		}
        	}
        });
	}

	@Override
	protected void refresh() {
	}
    protected URLDialogDataElement[] getElements() {
    	// An empty text yields an empty array rather than one element with an empty URL.
    	if(currentElement.getURLDataOriginal().length() == 0)
    		return new URLDialogDataElement[0];
    		
    	return new URLDialogDataElement[] { currentElement };
	}
    
	protected void setElements(URLDialogDataElement[] data) {
		// Only the first element is used, and an empty array becomes an empty URL. Syncing
		// lastElement means re-picking the same entry does not fire a change.
		currentElement = (data.length == 0) ? new URLDialogDataElement("") : data[0];
		lastElement = currentElement;
		combo.setText(currentElement.getURLDataOriginal());
	}

	@Override
	protected void setElementsAndFlag(URLDialogDataElement[] data, boolean validateDuplicity) {
		// The duplicity flag has no effect; the data is simply shown.
		setElements(data);
	}

	@Override
	protected void showElements(URLDialogDataElement[] data) {
		setElements(data);
	}

	@Override
	protected void appendElements(URLDialogDataElement[] data) {}

	
	/**
	 * Each entry is appended to the drop-down after any existing ones; a null array is ignored and
	 * duplicates are kept.
	 */
	public void setFileNames(java.lang.String[] aHistory) {
		if (aHistory == null) return;
		for (java.lang.String sHistory : aHistory) {
			combo.add(sHistory);
		}
	}
	


}
