package com.tordarel.gui.dialog.url.resource.data;

import com.tordarel.gui.dialog.url.URLDialogDataElement;

/***
 * Interface for creating dispatch handlers
 * 
 */
public interface URLDispatchHandler {
	
	/**
	 * Checks if this handler can handle a URI location.
	 * 
	 * @param dialogElement
	 */
	public boolean canHandleAddress(URLDialogDataElement dialogElement);
	
}
