package com.tordarel.gui.dialog.url.resource.data;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.panel.AResourcePanel;

/***
 * ResourceListener implementation adapter 
 *
 */
public class ResourceAdapter implements ResourceListener {

    /* (non-Javadoc)
     * @see com.tordarel.gui.dialog.url.resource.data.ResourceListener#directoryChanged(com.tordarel.gui.dialog.url.URLDialogDataElement)
     */
    public void directoryChanged(URLDialogDataElement dataElement) {
    	
    }
    
	/* (non-Javadoc)
	 * @see com.tordarel.gui.dialog.url.resource.data.ResourceListener#resourceSelected(com.tordarel.gui.dialog.url.URLDialogDataElement[])
	 */
	public void resourceSelected(URLDialogDataElement[] dataElements) {
		
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.dialog.url.resource.data.ResourceListener#selectionChanged(com.tordarel.gui.dialog.url.URLDialogDataElement[])
	 */
	public void selectionChanged(URLDialogDataElement[] dataElements) {
		
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.dialog.url.resource.data.ResourceListener#resourceTabChanged(com.tordarel.gui.dialog.url.resource.panel.AResourcePanel)
	 */
	public void resourceTabChanged(AResourcePanel panel) {
		
	}
}
