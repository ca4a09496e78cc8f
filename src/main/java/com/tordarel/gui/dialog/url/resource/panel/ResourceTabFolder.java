package com.tordarel.gui.dialog.url.resource.panel;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLMessageUtils;
import com.tordarel.gui.dialog.url.exception.ProtocolNotSupportedException;
import com.tordarel.gui.dialog.url.resource.data.BookMark;
import com.tordarel.gui.dialog.url.resource.data.ResourceAdapter;
import com.tordarel.gui.dialog.url.resource.data.ResourceListener;
import com.tordarel.gui.dialog.url.resource.data.URLDispatchHandler;
import com.tordarel.gui.dialog.url.resource.model.ResourceDispatcher;
import com.tordarel.gui.dialog.url.resource.model.ResourceDispatcherItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * This is CTabFolder with some additional functionalities
 * <ul>
 * <li>handling ResourceDispatchers and view changes</li>
 * <li>GUI aftertask for assigning initial value to the right panel</li>
 * </ul>
 *
 */
public class ResourceTabFolder extends CTabFolder {
	/**
	 * Resources panels accessibility API
	 */
	private PanelRegistry registry = new PanelRegistry();
	
	/**
	 * Address dispatcher for handling view changes
	 */
	private ResourceDispatcher dispatcher;

	/**
	 * The dispatcher starts empty; rules for switching panels are added later through
	 * addDispatcherItem.
	 */
	public ResourceTabFolder(Composite parent, int style) {
		super(parent, style);
        dispatcher = new ResourceDispatcher();
	}
	
	/**
	 * Add SelectionListener to invoke after task for resources
	 * <br/>
	 * Calling this method after adding all AResourcePanels is recommended
	 */
	public void addTabSelectionHandler() {
		// Every tab's control is cast to AResourcePanel, so tabs must only be created through
		// addResourcePanel, or this handler throws ClassCastException.
		addSelectionListener(new SelectionAdapter() {
			// post processing event
			public void widgetSelected(SelectionEvent e) {
		        AResourcePanel panel = (AResourcePanel) ((CTabItem)e.item).getControl();
		        
		        // An invalid panel is reset to its defaults before the change event fires, so
		        // listeners never see the invalid input.
		        if(!panel.isPanelValid()) {
			        // store input - restore to default value
		        	panel.restoreDefaultSettings();
		        }
		        panel.fireResourceTabChanged(panel);
			}
		});
	}
	
	/**
	 * Register {@link ResourceListener} to all {@link AResourcePanel}
	 */
	public void addResourceListener(final ResourceListener listener){
		// Only panels registered at the time of the call get the listener; panels added later do
		// not.
		for(AResourcePanel cResource : registry.getPanels()) {
			cResource.addResourceListener(listener);
		}
	}
	
	/**
	 * Add {@link AResourcePanel} to this tab folder
	 */
	public void addResourcePanel(final AResourcePanel cResource) {
		// Registration comes before the tab is created, so a duplicate priority throws before any
		// tab item exists.
		registry.addPanel(cResource);
		
		// panels as Controls must exists for changing view handling
		final CTabItem cTabItem = new CTabItem(this, SWT.NONE);
		cTabItem.setText(cResource.getResourceName());
		cTabItem.setImage(cResource.getResourceImage());
		cTabItem.setControl(cResource);
		
		cResource.addURLDispatchHandler(new URLDispatchHandler() {
			@Override
			public boolean canHandleAddress(URLDialogDataElement dataElement) {
				// Null means no other panel should take this address; returning false leaves it to
				// the calling panel.
				AResourcePanel cNewResource = dispatcher.getValidResourcePanel(cResource, dataElement);
				if(cNewResource == null) {
					return false; 
				}
				// ask change view
				if (!MessageDialog.openQuestion(getShell(), 
						DialogUrlResourcePanelMessages.CResourceFolder_question, 
						MessageFormat.format(DialogUrlResourcePanelMessages.CResourceFolder_incorrectTabSwitchQuestion, cNewResource.getResourceName()))) {
					// True marks the address as dealt with here, even when the user declines the
					// switch.
					return true;
				}
				
				// The target tab is selected before it loads the data, so any error dialog appears
				// over the right panel.
				setSelection(registry.indexOf(cNewResource));
				try {
					cNewResource.setInitialData(dataElement);
				} catch (Exception e) {
					// Load failures are shown to the user and not propagated; the address still
					// counts as handled.
					URLMessageUtils.showMessage(getShell(), e, URLMessageUtils.URLMessageEnum.BROWSER);
				}
				return true;
			}
		});
	
		// add listener for view changing
		cResource.addResourceListener(new ResourceAdapter(){
			@Override
			public void directoryChanged(URLDialogDataElement dataElement) {
				AResourcePanel cNewResource = dispatcher.getBetterResourcePanel(cResource, dataElement);
				// Unlike canHandleAddress, getting the same panel back also means no switch.
				if(cNewResource == null || cResource == cNewResource) {
					return;
				}
				// ask change view
				if (!MessageDialog.openQuestion(getShell(), 
						DialogUrlResourcePanelMessages.CResourceFolder_question, 
						MessageFormat.format(DialogUrlResourcePanelMessages.CResourceFolder_incorrectTabSwitchQuestion, cNewResource.getResourceName()))) {
					return;
				}
				
				setSelection(registry.indexOf(cNewResource));
				try {
					cNewResource.setInitialData(dataElement);
				} catch (Exception e) {
					URLMessageUtils.showMessage(getShell(), e, URLMessageUtils.URLMessageEnum.BROWSER);
				}
			}
		});
	}
		
	
	/**
	 * Add View Changing directory Validator
	 */
	public void addDispatcherItem(ResourceDispatcherItem item) {
		dispatcher.addResourceDispatcherItem(item);
	}
	
	/**
	 * Open content of Url directory
	 * @param dataElement Location content with all additional data (like compression)
	 * @throws Exception if no panel supports the address or the panel fails to load it
	 */
	public void openAddress(final URLDialogDataElement dataElement) throws Exception {
		// Panels are tried in ascending priority, not tab order; the result is a tab index.
		int index = registry.findSupportingIndex(dataElement);
		if(index == -1) {
			throw new ProtocolNotSupportedException(dataElement.getURLDataOriginal());
		}
		
		setSelection(index);
		AResourcePanel cResource = registry.getPanels().get(index);
		cResource.setInitialData(dataElement);
	}
	
	/**
	 * Set bookmarks to all resource panels
	 */
	public void setBookMarks(final BookMark[] bookmarks) {
		for(AResourcePanel panel : registry.getPanels()) {
			panel.setBookMarks(bookmarks);
		}
	}
	
	/**
	 * Free all resources from opened panels
	 */
	public void freeResources() {
		for(AResourcePanel panel : registry.getPanels()) {
			panel.freeResource();
		}
	}
	
	/**
	 * Find among all panels the one with first valid default 
	 */
	public URLDialogDataElement getDefaultValue() {
		// Stays null when no panel offers a default.
		URLDialogDataElement defaultValue = null;
		// works prioritized
		for(AResourcePanel panel : registry.getPrioritizedPanels()) {
			defaultValue = panel.getDefaultValue();
			if(defaultValue != null) {
				break;
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Pass history to all panels, filtering is on responsibility of each panel
	 * @param aHistoryURLs history
	 */
	public void storeHistory(final URLDialogDataElement[] aHistoryURLs) {
		for(AResourcePanel panel : registry.getPanels()) {
			panel.storeHistory(aHistoryURLs);
		}
	}
	
	/**
	 * Get current url in selected panel 
	 */
	public URLDialogDataElement[] getCurrentValues() {
        // ask selected panel for it's current values
        AResourcePanel panel = (AResourcePanel) getSelection().getControl();
       	// A tab must be selected, because getSelection returns null when none is.
       	return panel.getCurrentValues();
	}
	
	/**
	 * Ask panel if resource at input url is directory
	 */
	public boolean isDirectory(URLDialogDataElement inputURL) {
		// False both when no panel supports the address and when the supporting panel reports a
		// non-directory.
		int index = registry.findSupportingIndex(inputURL);
		if(index == -1) {
			return false;
		}
		AResourcePanel cResource = registry.getPanels().get(index);
		return cResource.isDirectory(inputURL);
	}
	
	/**
	 * Select resource defined by url
	 */
	public void selectResource(URLDialogDataElement inputURL) {
		// Unsupported addresses are ignored silently.
		int index = registry.findSupportingIndex(inputURL);
		if(index == -1) {
			return;
		}
		AResourcePanel cResource = registry.getPanels().get(index);
		cResource.selectResource(inputURL);
	}
	
	
	/**
	 * Keeps panels in two orders: insertion order, which matches tab indexes, and priority order,
	 * which is used for lookups.
	 */
	private static final class PanelRegistry {
		private List<AResourcePanel> panels = new ArrayList<AResourcePanel>();
		
		/**
		 * Service panels by its proposed priority order
		 * Key is priority, value is ResourcePanel
		 */
		private TreeMap<Integer, AResourcePanel> panelsByPriority = new TreeMap<Integer, AResourcePanel>();
		
		public PanelRegistry() {}
		
		/**
		 * Return all registered panels, ordered by their index in panels array
		 */
		public List<AResourcePanel> getPanels() {
			return panels;
		}
		
		/**
		 * Returned Panels are sorted according their priority in ascending order <br/>
		 * This practically means that with increasing priority decrease their 'native response' to the specified address,
		 * and should therefore be called LAST as a method of resource acquisition.  
		 */
		public Collection<AResourcePanel> getPrioritizedPanels() {
			// TreeMap values come out in ascending key order.
			return panelsByPriority.values();
		}
		
		/**
		 * Add panel to this registry
		 * @throws RuntimeException if duplicate priority value is set
		 */
		public void addPanel(AResourcePanel resourcePanel) {
			panels.add(resourcePanel);
			
			// Priorities must be unique; otherwise TreeMap.put would silently replace the earlier
			// panel.
			if(panelsByPriority.containsKey(resourcePanel.getPriority())) {
				throw new RuntimeException(MessageFormat.format(DialogUrlResourcePanelMessages.CResourceFolder_duplicatePriorityValue, 
						resourcePanel.getResourceName(), 
						panelsByPriority.get(resourcePanel.getPriority()).getResourceName()));
			}
			
			panelsByPriority.put(resourcePanel.getPriority(), resourcePanel);
		}
		
		/**
		 * Find index of the panel supporting current address, -1 if none does
		 */
		public int findSupportingIndex(URLDialogDataElement inputURLs) {
			// we are looking for a place that can handle url specified
			for(AResourcePanel panel : panelsByPriority.values()) {
				if(panel.isAddressSupported(inputURLs)) {
					return indexOf(panel);
				}
			}
			return -1;
		}
		
		/**
		 * Find index of a given panel, if registered, others return -1
		 */
		public int indexOf(AResourcePanel panel) {
			int size = panels.size();
			for(int i = 0; i < size; i++) {
				// Matches by reference, not equals().
				if(panel == panels.get(i)) {
					return i;
				}
			}
			// never should be reached here
			return -1;
		}
	}
}
