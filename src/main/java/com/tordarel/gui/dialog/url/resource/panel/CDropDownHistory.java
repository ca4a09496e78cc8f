/*
 * Keeps a linear history of URL dialog data elements and shows it as back and forward drop-down
 * tool buttons. Callers append entries with addHistoryElement and register listeners. The two
 * HistoryNavigator instances share the outer history list and historyIndex, rebuild their menus
 * from them after each change, and enable their button only when the menu has entries. Pressing a
 * button moves the index by one, and choosing a menu item jumps to that element. Either way, both
 * menus are refreshed before the listeners receive the newly current element.
 */
package com.tordarel.gui.dialog.url.resource.panel;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This panel provides back and forward buttons to be used for navigation in a history.
 * 
 */
public class CDropDownHistory extends Composite {

	/**
	 * Icons are loaded once per class through the registry and shared by all instances.
	 */
	private static final Image backIcon = IconRegistry.getImage("icons/navLeft.png");
	private static final Image forwardIcon = IconRegistry.getImage("icons/navRight.png");

	// list, where data are stored
	private HistoryList<URLDialogDataElement> history;

	// current position in the history
	private int historyIndex = -1;

	// handlers of the back and forward buttons
	private HistoryNavigator backNavigator;
	private HistoryNavigator forwardNavigator;

	// listeners notified when a history element is selected
	private List<URLDialogDataElementSelectionListener> selectionListeners;

	/**
	 * Builds a zero-margin single-column layout holding a two-column button row. The tool bar is
	 * created last, so both navigators exist before addHistoryElement can use them.
	 */
	public CDropDownHistory(Composite parent) {
		super(parent, SWT.NONE);

		// Helper data list
		history = new HistoryList<URLDialogDataElement>();

		// Set up layout that displays button bar only
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		selectionListeners = new LinkedList<URLDialogDataElementSelectionListener>();

		Composite buttonComposite = new Composite(this, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 3;
		buttonComposite.setLayout(gridLayout);

		createToolBar(buttonComposite);

	}

	private void createToolBar(Composite parent) {

		// simple button bar
		ToolBar toolBar = new ToolBar(parent, SWT.HORIZONTAL);

		// create back button
		ToolItem itemPrev = createToolItem(toolBar, backIcon, DialogUrlResourcePanelMessages.CDropDownHistory_back);
		// The flag true makes this navigator list and step towards older entries, and false
		// (below) makes it list and step towards newer ones.
		backNavigator = new HistoryNavigator(itemPrev, true);
		itemPrev.addSelectionListener(backNavigator);
		// Both buttons start disabled because the history is empty; refreshMenu enables each one
		// once its menu has items.
		itemPrev.setEnabled(false);

		// create forward button
		ToolItem itemNext = createToolItem(toolBar, forwardIcon, DialogUrlResourcePanelMessages.CDropDownHistory_forward);
		forwardNavigator = new HistoryNavigator(itemNext, false);
		itemNext.addSelectionListener(forwardNavigator);
		itemNext.setEnabled(false);
	}

	private ToolItem createToolItem(ToolBar parent, Image image, String toolTipText) {
		// DROP_DOWN style gives the item a separate arrow part, which
		// HistoryNavigator.widgetSelected tells apart through event.detail.
		ToolItem item = new ToolItem(parent, SWT.DROP_DOWN);
		item.setImage(image);
		item.setText("");
		item.setToolTipText(toolTipText);
		return item;
	}

	/**
	 * Appends element to the history.
	 * 
	 * @param dataElement
	 */
	public void addHistoryElement(URLDialogDataElement dataElement) {

		// delete all next elements
		if (history.size() > historyIndex + 1) {
			// Drops every entry after the current one, so the new entry replaces the forward part.
			// Example: five entries at index 2 removes indices 3 and 4, leaving three entries with
			// the index still 2, and the new entry then lands at index 3.
			history.removeRange(historyIndex + 1, history.size());
			historyIndex = history.size() - 1;
		}

		// append new element to the end
		history.add(dataElement);
		// On the first call the index moves from -1 to 0.
		historyIndex++;

		// Both menus are rebuilt, since the back menu gains the previous entry and the forward
		// menu becomes empty.
		backNavigator.refreshMenu();
		forwardNavigator.refreshMenu();
	}

	/**
	 * Listeners are called in registration order, and a listener added twice is called twice.
	 */
	public void addSelectionListener(URLDialogDataElementSelectionListener listener) {
		selectionListeners.add(listener);
	}

	/**
	 * Provides drop-down menu button listener.
	 * 
	 */
	private class HistoryNavigator extends SelectionAdapter {

		private ToolItem dropdownItem;
		/**
		 * Replaced by a fresh menu on every refreshMenu call; widgetSelected shows whichever menu
		 * is current.
		 */
		private Menu dropdownMenu;
		/**
		 * Decides the direction for both the menu contents and the button step.
		 */
		boolean previous;

		public HistoryNavigator(ToolItem dropdown, boolean previous) {
			dropdownItem = dropdown;
			dropdownMenu = new Menu(dropdown.getParent().getShell());
			this.previous = previous;
		}

		/**
		 * Refresh back / forward menu according to location in the history.
		 */
		public void refreshMenu() {
			// The menu is rebuilt from scratch rather than edited, so its items follow the current
			// history and index.
			dropdownMenu = new Menu(dropdownItem.getParent().getShell());
			if (previous) {
				// Walks backwards from the entry just before the current one, so the nearest older
				// entry is listed first. At index 0 nothing is added.
				for (int i = historyIndex - 1; i >= 0; i--) {
					URLDialogDataElement dataElement = history.get(i);
					addMenuItem(dataElement);
				}
			} else {
				// Lists newer entries from nearest to newest. At the last index nothing is added.
				for (int i = historyIndex + 1; i < history.size(); i++) {
					URLDialogDataElement dataElement = history.get(i);
					addMenuItem(dataElement);
				}
			}
			// This enabled state keeps button steps in range. Back is disabled at index 0 and
			// forward at the last entry, so a button press never moves historyIndex outside
			// 0..size-1.
			dropdownItem.setEnabled(dropdownMenu.getItemCount() > 0);
		}

		/**
		 * Add menu item to displayed menu.
		 * 
		 * @param dataElement
		 */
		public void addMenuItem(URLDialogDataElement dataElement) {
			MenuItem menuItem = new MenuItem(dropdownMenu, SWT.NONE);
			menuItem.setText(dataElement.getURLDataOriginal());
			// The element itself is attached so the selection handler can find its position in the
			// history.
			menuItem.setData(dataElement);
			menuItem.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					MenuItem selected = (MenuItem) event.widget;
					// Looks the element up by identity, not equals. If the same object occurs more
					// than once, the lowest index wins.
					for (int i = 0; i < history.size(); i++) {
						if (history.get(i) == selected.getData()) {
							historyIndex = i;
							break;
						}
					}
					// Menus are refreshed before listeners run, so a listener already sees the
					// updated index and menus.
					backNavigator.refreshMenu();
					forwardNavigator.refreshMenu();
					for (URLDialogDataElementSelectionListener listener : selectionListeners) {
						listener.dataElementSelected((URLDialogDataElement) selected.getData());
					}
				}
			});
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			// ARROW detail means the arrow part was clicked. In that case only the menu opens and
			// the index is left alone.
			if (event.detail == SWT.ARROW) {
				// When user press the drop down arrow only
				ToolItem item = (ToolItem) event.widget;
				Rectangle rect = item.getBounds();
				// Item bounds are relative to the tool bar, so they are converted to display
				// coordinates and the menu is placed just below the item's bottom edge.
				Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
				dropdownMenu.setLocation(pt.x, pt.y + rect.height);
				dropdownMenu.setVisible(true);
			} else {
				// When user press the button
				if (previous) {
					// Moves one entry; the range is guarded only by the enabled state set in
					// refreshMenu.
					historyIndex--;
				} else {
					historyIndex++;
				}
				backNavigator.refreshMenu();
				forwardNavigator.refreshMenu();
				for (URLDialogDataElementSelectionListener listener : selectionListeners) {
					listener.dataElementSelected(history.get(historyIndex));
				}

			}
		}
	}

	/**
	 * ArrayList.removeRange is protected, so this subclass overrides it as public to let
	 * addHistoryElement drop the tail in one call.
	 */
	private static class HistoryList<K> extends ArrayList<K> {
		private static final long serialVersionUID = 1L;

		@Override
		public void removeRange(int fromIndex, int toIndex) {
			super.removeRange(fromIndex, toIndex);
		}
	}

	/**
	 * Callback for elements reached by a button step or a menu choice; addHistoryElement does not
	 * trigger it.
	 */
	public interface URLDialogDataElementSelectionListener {
		void dataElementSelected(URLDialogDataElement dataElement);
	}
}
