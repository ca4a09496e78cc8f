package com.tordarel.gui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Page implemented for the outline view of the graph editor.
 * 
 *
 */

public class GraphOutlinePage extends Page implements ISelectionChangedListener, ISelectionProvider, IContentOutlinePage {
    
    private MultiPageGraphEditor editor; // graph editor owning this page
	
    /**
     * Stays null until createControl; showOutlinePage only remembers the page before then.
     */
    private PageBook pageBook;

    private IContentOutlinePage outlinePage;

    private ISelection selection;
    
    /**
     * Set to null on dispose; setSelection checks for that.
     */
    private List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();
    
    private IActionBars actionBars;

	public GraphOutlinePage(MultiPageGraphEditor editor) {
		this.editor = editor;
	}
   
    /**
     * Creates the control of the outline page
     */
    public void createControl(Composite parent) {
        pageBook = new PageBook(parent, SWT.NONE);
    }

    /**
     * returns the control of this page
     */
    public Control getControl() {
        return pageBook;
    }

    /**
     * sets the focus to this control
     */
    public void setFocus() {
    	if (outlinePage != null) {
    		outlinePage.setFocus();
    	}
    }

	/**
     * dispose of all the SWT resources created by this object
     */
    public void dispose() {
        if (pageBook != null && !pageBook.isDisposed()){
            pageBook.dispose();
        }
        pageBook = null;
        listeners = null;
    }

    // setting action bars for outline page
    @Override
    public void setActionBars(IActionBars actionBars) {
    	// Re-shows the current page so that, if its control still has to be created, it gets these
    	// action bars first.
    	super.setActionBars(actionBars);
    	this.actionBars = actionBars;
    	// only if there is outline page set for this object
    	if (outlinePage != null) {
    		showOutlinePage(this.outlinePage);
    	}
    }
    
    /**
     * shows the given outline page in the page book window
     */
    public void showOutlinePage(IContentOutlinePage page) {
    	if (page == null) {
    		throw new IllegalArgumentException("outline page is null");
    	}
        // Detach from the previous page so only the page currently shown forwards selections.
        if (outlinePage != null) {
        	// when showing new page, old listener is removed
        	outlinePage.removeSelectionChangedListener(this);
        }
        this.outlinePage = page;
        // listen to selection changes of the actual outline page
        page.addSelectionChangedListener(this);
        // Without the page book the page is only remembered; a later call, for example from
        // setActionBars, shows it.
        if (pageBook == null) {
            return;
        }
        
        Control control = page.getControl();
        // The control is created lazily. Action bars are set before createControl so the page can
        // contribute to them while building.
        if (control == null || control.isDisposed()){
        	// sets action bars to the outline page object
            page.setActionBars(actionBars);
            // creating page in pagebook
            page.createControl(pageBook);
            control = page.getControl();
        }
        // bring page to front
        pageBook.showPage(control);
    }
    
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
    	listeners.add(listener);
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener)  {
    	listeners.remove(listener);
    }
    
    public ISelection getSelection() {
    	return this.selection;
    }
    
    /**
     * sets the given selection to this page and informs all registered {@link ISelectionChangedListener}
     */
    public void setSelection(ISelection selection) {
    	// The selection is stored even after dispose, but listeners are only notified while the
    	// list exists.
    	this.selection = selection;
    	// check only if listeners are open, can be disposed when this page is disposed  
    	if (listeners == null) {
    		return;
    	}
    	// creating event
    	SelectionChangedEvent e = new SelectionChangedEvent(this, selection);
    	// calling selectionChanged() in all listeners
        for (ISelectionChangedListener listener: listeners) {
        	listener.selectionChanged(e);
        }
    }
    
    /**
     * received this event when some object changes it's selection -> changes selection on this object  
     */
	public void selectionChanged(SelectionChangedEvent event) {
		// Re-fires the inner page's selection with this page as the event source.
		setSelection(event.getSelection());
	}
}
