/*
 * One dispatch rule pairing a source panel with a target panel; the target panel's own canDispatch
 * decides whether the rule applies to an address.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.panel.AResourcePanel;

public class ResourceDispatcherItem {
	
	private AResourcePanel currentResourcePanel;
	private AResourcePanel newResourcePanel;
	
	public ResourceDispatcherItem(AResourcePanel currentResourcePanel, AResourcePanel newResourcePanel){
		this.currentResourcePanel = currentResourcePanel;
		this.newResourcePanel = newResourcePanel;
	}

	public AResourcePanel getCurrentResourcePanel() {
		return currentResourcePanel;
	}

	public AResourcePanel getNewResourcePanel() {
		return newResourcePanel;
	}
	
	/**
	 * Delegates to the target panel, not the source panel.
	 */
	public boolean canDispatch(URLDialogDataElement dataElement){
		return newResourcePanel.canDispatch(dataElement);
	}
}
