package com.tordarel.gui.dialog.url.resource.panel;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.data.BookMark;
import com.tordarel.gui.dialog.url.resource.data.ResourceListener;
import com.tordarel.gui.dialog.url.resource.data.URLDispatchHandler;
import com.tordarel.gui.utils.IconRegistry;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * {@link AResourcePanel} is an abstract base class of the resource panels
 * of the URL dialog.
 * 
 * It manages registered resource listeners ({@link AResourcePanel#listeners})
 * and notifies them when an event is fired. <br>
 * The following functions are provided:
 * - addResourceListener
 * - fireSelectionChanged
 * - fireDirectoryChanged
 * - fireResourceSelected 
 * - fireResourceTabChanged
 * - canHandleAddress : tells whether any registered dispatch handler can handle the address
 * - getResourceName: returns resource name of the panel
 * - addURLDispatchHandler - registers a dispatch handler
 *
 */

public abstract class AResourcePanel extends Composite {

	/*	New folder icon */
	protected final static Image newFolderIcon = IconRegistry.getImage("icons/newfolder_wiz.gif");
	/*	Name of resource */
	protected String resourceName;
	
	/*	Input URL */
	protected String inputURL;

	/* Resource event listeners */
	protected List<ResourceListener> listeners = new LinkedList<ResourceListener>();
	
	/* List of registered dispatch handlers */
	private List<URLDispatchHandler> dispatchHandlers = new LinkedList<URLDispatchHandler>();
	
	/* Panel priority */ 
	private int priority = Integer.MAX_VALUE;

	/**
	 * Subclasses must set resourceName in their own constructor; this base class leaves it null.
	 */
	public AResourcePanel(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Set initial data to panel
	 * @param dataElement
	 * @throws Exception 
	 */
	public abstract void setInitialData(URLDialogDataElement dataElement) throws Exception;

	/**
	 * Free resources held by the panel
	 */
	public abstract void freeResource();

	
	
	/**
	 * Distinguish which address is supported by panel
	 * 
	 * @param address
	 * @return true if panel is able to load resource specified by parameter
	 */
	public abstract boolean isAddressSupported(URLDialogDataElement address);
	
	
	/**
	 * Tells whether the panel allows dispatching from given address (URL)
	 * to addresses supported by this panel or other panel.
	 * @param dataElement
	 * @return
	 */
	public abstract boolean canDispatch(URLDialogDataElement dataElement);
	
	/**
	 * Returns <code>true</code> if panel can be shown in the panel selection
	 * list.
	 * Default panels should return always true.
	 * @return
	 */
	public boolean canShowPanel() {
		return true;
	}
	
	/**
	 * Get default value for panel
	 * @return
	 */
	public abstract URLDialogDataElement getDefaultValue();
	/**
	 * Check panel contents are valid
	 * 
	 * @return true if panel is valid
	 */
	public abstract boolean isPanelValid();
	
	/**
	 * Restore user defaults of implementing panel
	 */
	public abstract void restoreDefaultSettings();
	
	/**
	 * Stores History of specific panel
	 * @param historyURLs URLs to be stored in panel history
	 */
	public abstract void storeHistory(URLDialogDataElement[] historyURLs);
	
	/**
	 * Sets bookmarks of the panel
	 * @param bookMarks
	 */	
	public abstract void setBookMarks(BookMark[] bookMarks);
	
	/**
	 * Gets resource panel image
	 * @return
	 */
	public abstract Image getResourceImage();
	
	/**
	 * Returns resource name of the panel
	 * 
	 * @return
	 */
	protected String getResourceName() {
		return resourceName;
	}
	
	/**
	 * Registers resource listener
	 * 
	 * @param listener
	 */
	protected void addResourceListener(ResourceListener listener) {
		// Listeners are not checked for duplicates, so adding the same listener twice makes it
		// receive every event twice.
		listeners.add(listener);
	}
	
	/**
	 * Notifies listeners that selected resources have changed
	 * 
	 * @param dataElements
	 */
	protected void fireSelectionChanged(URLDialogDataElement[] dataElements) {
		// Listeners are notified in the order they were registered, on the calling thread. An
		// exception from one listener stops the rest from being notified.
		for (ResourceListener listener : listeners) {
			listener.selectionChanged(dataElements);
		}
	}
	
	/**
	 * Fires resource tab has been changed.
	 * @param panel
	 */
	protected void fireResourceTabChanged(AResourcePanel panel) {
		for (ResourceListener listener : listeners) {
			listener.resourceTabChanged(panel);
		}
	}
	
	/**
	 * Fires resource selection
	 * @param dataElements
	 */
	protected void fireResourceSelected(URLDialogDataElement[] dataElements) {
		for (ResourceListener listener : listeners) {
			listener.resourceSelected(dataElements);
		}	
	}
	
	/**
	 * Notifies listeners that current directory has changed
	 * 
	 * @param dataElement
	 */
	protected void fireDirectoryChanged(URLDialogDataElement dataElement) {
		for (ResourceListener listener : listeners) {
			listener.directoryChanged(dataElement);
		}
	}
	
	
	/**
	 * Checks whether any registered dispatch handler can handle the given address.
	 * @param dataElement
	 * @return
	 */
	protected boolean canHandleAddress(URLDialogDataElement dataElement) {
		// Stops at the first handler that accepts the address. With no handlers registered, this
		// returns false.
		for (URLDispatchHandler listener : dispatchHandlers) {
			if (listener.canHandleAddress(dataElement)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Adds dispatch handler to panel.
	 * 
	 * @param dispatchHandler
	 */
	public void addURLDispatchHandler(URLDispatchHandler dispatchHandler) {
		dispatchHandlers.add(dispatchHandler);
	}
	
	/**
	 * Pass selectResource request from dialog to underlying panels
	 * @param inputURL
	 */
	public abstract void selectResource(URLDialogDataElement inputURL);
	
	
	/**
	 * Returns specific panel current value
	 */
	public abstract URLDialogDataElement[] getCurrentValues();
	
	/**
	 * Returns true if URL represents panel specific representation of folder 
	 */
	public abstract boolean isDirectory(URLDialogDataElement inputURL);

	/**
	 * Set priority of panel
	 * @param priority
	 */
	public void setPriority(int priority) {
		// Starts at Integer.MAX_VALUE when not set.
		this.priority = priority;
	}
	
	/**
	 * Gets priority of panel
	 * @return
	 */
	public int getPriority() {
		return priority;
	}
	
}
