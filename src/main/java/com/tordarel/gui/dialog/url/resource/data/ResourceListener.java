package com.tordarel.gui.dialog.url.resource.data;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.panel.AResourcePanel;

/***
 * Listener for selected URL resource.
 * 
 */
public interface ResourceListener {
    
	/**
	 * Called when selection in a panel has been changed.
	 * 
	 * @param dataElements
	 *            currently active selection
	 */
	public void selectionChanged(final URLDialogDataElement[] dataElements);

	/**
	 * Called when resource type panel is changed.
	 * 
	 * @param panel
	 *            selected panel
	 */
	public void resourceTabChanged(final AResourcePanel panel);

	/**
	 * Called when resource is selected.
	 * 
	 * @param dataElements
	 */
	public void resourceSelected(final URLDialogDataElement[] dataElements);

	/**
	 * Called when directory changed.
	 * 
	 * @param dataElement
	 */
	public void directoryChanged(final URLDialogDataElement dataElement);
    
}
