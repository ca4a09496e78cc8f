package com.tordarel.gui.graph.edit;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.TreeGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.util.exec.PlatformUtils;

/**
 * A base for context tree item edit parts. 
 */
public abstract class ContainerEditPart extends AbstractTreeEditPart {

	public ContainerEditPart(Object model) {
		super(model);
	}

	@Override
	protected void refreshVisuals() {
		setWidgetText(((TreeGroup)getModel()).getLabel());
	}

	@Override
	protected List<?> getModelChildren() {
		return Collections.EMPTY_LIST;
	}
	
	public ETLGraph getGraph() {
		return ((TreeGroup) getModel()).getGraph();
	}

 	
	//// SWT tree item removal caching on Mac OS X ////
	
	private static final boolean treeItemCacheEnabled = PlatformUtils.isMACPlatform() && SWT.getVersion() > 3655;
	/**
	 * This delay is also the minimum time after the latest click before a cached item is disposed.
	 */
	private static final int DISPOSE_DELAY_MS = 3000;
	public static TreeEditPart clickedTreeEditPart;
	/**
	 * There is at most one cached item per parent, because a later put replaces the earlier one.
	 */
	private static Map<TreeItem,TreeItem> cachedItems;	// hashed by parent SWT TreeItem
	private static Set<TreeItem> disposingItems;		// SWT objects to be disposed later
	private static Set<TreeItem> clickedItems;			// items scheduled for delayed disposal
	private Color originalForeground;	// recorded only when using tree item cache
	private static Logger log;
	
	static {
		// The collections exist only when caching is enabled. Every method that uses them is
		// reached only behind a treeItemCacheEnabled check.
		if (treeItemCacheEnabled) {
			cachedItems = new HashMap<TreeItem,TreeItem>();
			disposingItems = new HashSet<TreeItem>();
			clickedItems = new HashSet<TreeItem>();
		}
		log = Logger.getLogger(ContainerEditPart.class);
	}
	
	/**
	 * Caches the given item and optionally schedules the item for delayed disposing.
	 * @param item
	 * @param clicked  whether this item was clicked or it is just an ancestor of the clicked item
	 */
	private static void cacheItem(TreeItem item, boolean clicked) {
		// Items without a parent item never go into cachedItems, so they cannot be reused, only
		// disposed.
		if (item.getParentItem() != null) {
			cachedItems.put(item.getParentItem(), item);
		}
		disposingItems.add(item);
		if (clicked) {
			scheduleDispose(item, DISPOSE_DELAY_MS);
		}
	}
	
	/**
	 * Removes the given item from the cache so that it is not used and not disposed of.
	 * @param item
	 */
	private static void uncacheItem(TreeItem item) {
		cachedItems.remove(item.getParentItem());
		disposingItems.remove(item);
		clickedItems.remove(item);
	}
	
	/**
	 * @param item
	 * @return  whether the given item is ancestor of a clicked item
	 */
	private boolean isAncestorOfClicked(TreeItem item) {
		for (TreeItem clickedItem : clickedItems) {
			TreeItem parent = clickedItem.getParentItem();
			// Walks up from each clicked item. A non-null result means the item is a proper
			// ancestor of that clicked item.
			while (parent != null && parent != item) {
				parent = parent.getParentItem();
			}
			if (parent != null) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void addChildVisual(EditPart childEditPart, int index) {
		if (!treeItemCacheEnabled) {
			super.addChildVisual(childEditPart, index);
			return;
		}
		
		TreeItem parent = (TreeItem) getWidget();
		// A cached item under this parent is reused at its existing position; index applies only
		// to a new item.
		TreeItem item = cachedItems.get(parent);

		if (item != null) {
			uncacheItem(item);
			item.setForeground(originalForeground);	// restore original color
			if (log.isDebugEnabled()) {
				log.debug("using cached tree item " + item + " at index " + index + " of " + this);
			}
		} else {
			item = new TreeItem(parent, SWT.NONE, index);
			if (log.isDebugEnabled()) {
				log.debug("new tree item at index " + index + " of " + this);
			}
		}
		((TreeEditPart) childEditPart).setWidget(item);
	}

	@Override
	protected void removeChildVisual(EditPart childEditPart) {
		if (!treeItemCacheEnabled) {
			super.removeChildVisual(childEditPart);
			return;
		}
		
		TreeEditPart treeEditPart = (TreeEditPart) childEditPart; 
        TreeItem treeItem = (TreeItem) treeEditPart.getWidget();

		boolean isClickedItem = clickedTreeEditPart == treeEditPart; 
		boolean isAncestorOfClickedItem = isAncestorOfClicked(treeItem);
		// Only the clicked item gets its own timer. Cached ancestors are disposed by the upward
		// walk in scheduleDispose.
		if (isClickedItem || isAncestorOfClickedItem) {
			// don't dispose! Cache for reuse and optionally schedule to dispose later.
			cacheItem(treeItem, isClickedItem);
			treeEditPart.setWidget(null);
			treeItem.setText("Disappearing...");
			// The original foreground is recorded once per edit part and restored when a cached
			// item is reused.
			if (originalForeground == null) {
				originalForeground = treeItem.getForeground();
			}
			treeItem.setForeground(ColorConstants.lightGray);
			// The greyed item's data becomes a click tracker, so clicks on it postpone disposal.
			treeItem.setData(new ClickTrackingEditPart(treeItem));
			if (isClickedItem) {
				clickedTreeEditPart = null;		// do not use the same item twice!
			}
			if (log.isDebugEnabled()) {
				log.debug("caching " + (isAncestorOfClickedItem ? "parent " : "")
						+ "tree item " + treeItem + " of " + this);
			}
		} else {
			super.removeChildVisual(childEditPart);
		}
	}
	
	/**
	 * Schedules the given SWT TreeItem for disposal after given delay,
	 * together with its cached ancestors.
	 */
	private static void scheduleDispose(final TreeItem itemToDispose, int milliseconds) {
		clickedItems.add(itemToDispose);
		Display.getDefault().timerExec(milliseconds, new Runnable() {
			@Override
			public void run() {
				TreeItem item;
				TreeItem parent;
				// Disposal walks up through ancestors while they are still marked for disposal. It
				// stops at the first one that was reused or never cached.
				for (item = itemToDispose; disposingItems.contains(item); item = parent) {
					// A clickedTime of 0 means never clicked, which gives a large difference and
					// disposes the item at once.
					long clickedBeforeMS = System.currentTimeMillis() - 
							((ClickTrackingEditPart) item.getData()).getClickedTime();
					if (clickedBeforeMS < DISPOSE_DELAY_MS) {	// check again in meantime
						// Example: an item clicked 1000 ms ago is checked again after 3000 - 1000
						// = 2000 ms.
						scheduleDispose(item, DISPOSE_DELAY_MS - (int) clickedBeforeMS);
						if (log.isDebugEnabled()) {
							log.debug("dispose of " + item + " postponed by "
									+ (DISPOSE_DELAY_MS - (int) clickedBeforeMS) + " ms");
						}
						return;
					}
					if (log.isDebugEnabled()) {
						log.debug("disposing " + item);
					}
					// The parent is read before dispose, because a disposed item can no longer be
					// queried.
					parent = item.getParentItem();
					uncacheItem(item);
					item.dispose();
				}
				if (log.isDebugEnabled()) {
					log.debug("skipping dispose of " + item);
				}
			}
		});
	}

	/**
	 * An inner class for tracking tree item clicks to be not disposed of sooner than 3 seconds after the click. 
	 */
	private static class ClickTrackingEditPart extends AbstractEditPart {
		private TreeItem item;
		private long clickedTime;
		
		public ClickTrackingEditPart(TreeItem item) {
			this.item = item;
		}
		
		public DragTracker getDragTracker(Request request) {
			// This is called when the greyed item is pressed. It records the click time and
			// returns no tracker, so nothing can be dragged.
			item.setText("Don't click me!");
			clickedTime = System.currentTimeMillis();
			return null;
		}

		public long getClickedTime() {
			return clickedTime;
		}
		
		@Override
		protected void createEditPolicies() {
		}
		
		@Override
		protected void addChildVisual(EditPart childEditPart, int index) {
		}

		@Override
		protected void removeChildVisual(EditPart childEditPart) {
		}
		
	}
		
}
