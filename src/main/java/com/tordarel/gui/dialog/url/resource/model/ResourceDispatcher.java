/*
 * Chooses which resource panel a URL dialog should switch to for a given address. Each registered
 * item pairs a source panel with a target panel. Items are kept both in groups keyed by source
 * panel and in a flat list that holds one item per target panel. getValidResourcePanel scans the
 * flat list for another panel that accepts the address, while getBetterResourcePanel consults only
 * the group of the current panel. Panels are compared by identity throughout.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.panel.AResourcePanel;

import java.util.LinkedList;
import java.util.List;

public class ResourceDispatcher {
	
	private List<GroupDispatchItem> groupItems;
	
	private List<ResourceDispatcherItem> items;

	public ResourceDispatcher(){
		groupItems = new LinkedList<ResourceDispatcher.GroupDispatchItem>();
		items = new LinkedList<ResourceDispatcherItem>();
	}
	
	/**
	 * Returns the first target panel, in registration order, that differs from the current one and
	 * accepts the data element; returns null if none does.
	 */
	public AResourcePanel getValidResourcePanel(AResourcePanel currentResourcePanel, URLDialogDataElement dataElement){
		for(ResourceDispatcherItem item:items){
			if (currentResourcePanel == item.getNewResourcePanel()){
				continue;
			}
			if (item.canDispatch(dataElement)){
				return item.getNewResourcePanel();
			}
		}
		return null;
	}
	
	/**
	 * Only the first group whose panel is the same instance as the current panel is consulted;
	 * null when no group matches.
	 */
	public AResourcePanel getBetterResourcePanel(AResourcePanel currentResourcePanel, URLDialogDataElement dataElement){
		for(GroupDispatchItem item:groupItems){
			if (item.resourcePanel != currentResourcePanel){
				continue;
			}
			return item.getBetterResourcePanel(currentResourcePanel, dataElement);
		}
		return null;
	}

	/**
	 * Every item joins its source panel's group, but the flat list keeps only the first item for
	 * each target panel. Example: adding A→B and then C→B puts each item in its own group, while
	 * getValidResourcePanel scans only A→B.
	 */
	public void addResourceDispatcherItem(ResourceDispatcherItem item){
		GroupDispatchItem groupItem = findGroupItem(item);
		if (groupItem == null){
			groupItem = new GroupDispatchItem();
			groupItems.add(groupItem);
		}
		groupItem.addResourceDispatcherItem(item);
		for(ResourceDispatcherItem item4Validation:items){
			if (item4Validation.getNewResourcePanel() == item.getNewResourcePanel()){
				return;
			}
		}
		items.add(item);
	}

	private GroupDispatchItem findGroupItem(ResourceDispatcherItem item) {
		for(GroupDispatchItem groupItem:groupItems){
			if (groupItem.resourcePanel == item.getCurrentResourcePanel()){
				return groupItem;
			}
		}
		return null;
	}
	
	private static class GroupDispatchItem{
		
		private List<ResourceDispatcherItem> items;
		
		private AResourcePanel resourcePanel;
		
		public GroupDispatchItem(){
			items = new LinkedList<ResourceDispatcherItem>();
		}
		
		/**
		 * The first item fixes the group's panel; an item with a different source panel is
		 * rejected with a RuntimeException.
		 */
		public void addResourceDispatcherItem(ResourceDispatcherItem item){
			if (resourcePanel == null){
				resourcePanel = item.getCurrentResourcePanel();
			} else if(resourcePanel != item.getCurrentResourcePanel()){
				throw new RuntimeException();
			}
			items.add(item);
		}
		
		/**
		 * Returns the panel of the first item, in insertion order, whose target accepts the data
		 * element; null otherwise.
		 */
		public AResourcePanel getBetterResourcePanel(AResourcePanel cResource, URLDialogDataElement dataElement){
			for(ResourceDispatcherItem item:items){
				if (item.canDispatch(dataElement)){
					return item.getCurrentResourcePanel();
				}
			}
			return null;
		}
	}

}
