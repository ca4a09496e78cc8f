/*
 * Resets the first selected property in the extended property sheet and refreshes the sheet. A
 * selection of any other kind does nothing.
 */
package com.tordarel.gui.jface;

import org.eclipse.jface.viewers.IStructuredSelection;

public class ClearPropertyAction extends PropertySheetAction {
	public ClearPropertyAction(ExtPropertyViewer viewer, String name) {
		super(viewer, name);
	}
	@Override
	public void run() {
		ExtPropertyViewer propertySheet = getViewer();
	    IStructuredSelection selection = (IStructuredSelection)propertySheet.getSelection();
	    // An empty selection returns before getFirstElement is read, and only PropertyEntry rows
	    // can be reset.
	    if(selection.isEmpty()){
	    	return;
	    }
	    Object entry = selection.getFirstElement();
	    if(entry instanceof PropertyEntry){
	    	PropertyEntry property = (PropertyEntry) entry;
	    	property.resetPropertyValue();
	    	propertySheet.refresh();	    	
	    }
	}	

}
