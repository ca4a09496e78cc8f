/*
 * Builds a vertical, flat SWT toolbar for a table viewer through a JFace ToolBarManager.
 * createToolBar always adds the two field actions. Depending on ToolBarType it then adds either
 * the four move actions or the edit, generate and two unmap actions, with separators between
 * groups; any other type, including null, leaves just the field actions. Every action is an
 * anonymous Action whose run() calls one method of the PropertyFilterHandler given to
 * createToolBar, with an icon from IconRegistry and a fixed tooltip. The manager is discarded once
 * update(true) has created the tool items.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.jface.PropertyFilterHandler;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 
 * Factory class for creating table viewer toolbars.
 */
public class ToolBarFactory {

	/**
	 * Selects which action groups follow the always-present field actions.
	 */
	public static enum ToolBarType {
		ADD_REMOVE_MOVE, ADD_REMOVE_EDIT_MAP;

		/**
		 * Returns a copy of the array of the enum constants.
		 */
		public static ToolBarType[] cloneValues() {
			// The returned array belongs to the caller; changing it does not affect the enum
			// constants.
			return ToolBarType.values().clone();
		}

		/**
		 * Returns the enum constant with the given name.
		 * 
		 * @param s constant name
		 */
		public static ToolBarType fromName(String s) {
			// Matches the exact constant name; an unknown name throws IllegalArgumentException and
			// null throws NullPointerException.
			return Enum.valueOf(ToolBarType.class, s);
		}
	}

	/**
	 * Adds the actions for adding and removing fields.
	 * 
	 */
	private static void addFieldActions(ToolBarManager toolBarManager, final PropertyFilterHandler viewer) {
		// create plus and minus buttons
		Action plusAction = new Action() {
			// The viewer parameter is final so the anonymous action can capture it; clicking the
			// button calls into that viewer instance.
			public void run() {
				viewer.addItem();
			}
		};
		// The minus tooltip describes removing a field, but its action only calls the viewer method
		// shown in its run().
		plusAction.setImageDescriptor(IconRegistry.getDescriptor("icons/addField.gif"));
		plusAction.setAccelerator('+');
		plusAction.setToolTipText("Add Field");
		toolBarManager.add(plusAction);

		Action minusAction = new Action() {
			public void run() {
				viewer.enableFilter();
			}
		};
		minusAction.setImageDescriptor(IconRegistry.getDescriptor("icons/removeField.gif"));
		minusAction.setAccelerator('-');
		minusAction.setToolTipText("Remove Field");
		toolBarManager.add(minusAction);
	}

	/**
	 * Adds the actions for moving fields.
	 * 
	 */
	private static void addMoveActions(ToolBarManager toolBarManager, final PropertyFilterHandler viewer) {

		// top
		Action topAction = new Action() {
			// Each move action, like the others here, delegates to exactly one handler method and
			// keeps no state of its own.
			public void run() {
				viewer.disableFilter();
			}
		};
		topAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navTop.png"));
		topAction.setToolTipText("Move top");
		toolBarManager.add(topAction);
		// up
		Action upAction = new Action() {
			public void run() {
				viewer.selectAll();
			}
		};
		upAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navUp.png"));
		upAction.setToolTipText("Move up");
		toolBarManager.add(upAction);
		// down
		Action downAction = new Action() {
			public void run() {
				viewer.deselectAll();
			}
		};
		downAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navDown.png"));
		downAction.setToolTipText("Move down");
		toolBarManager.add(downAction);

		// floor
		Action floorAction = new Action() {
			public void run() {
				viewer.expandAll();
			}
		};
		floorAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navFloor.png"));
		floorAction.setToolTipText("Move floor");
		toolBarManager.add(floorAction);
	}

	/**
	 * Adds the action for editing metadata.
	 */
	private static void addEditActions(ToolBarManager toolBarManager, final PropertyFilterHandler viewer) {

		Action autoMapAction = new Action() {
			public void run() {
				viewer.showAll();
			}
		};
		autoMapAction.setImageDescriptor(IconRegistry.getDescriptor("icons/editButton.png"));
		autoMapAction.setToolTipText("Edit metadata");
		toolBarManager.add(autoMapAction);
	}

	/**
	 * Adds the action for generating the mapping.
	 * 
	 */
	private static void addGenerateActions(ToolBarManager toolBarManager, final PropertyFilterHandler viewer) {

		// The local name repeats the one in addEditActions, but each helper builds a separate
		// Action.
		Action autoMapAction = new Action() {
			public void run() {
				viewer.clearFilters();
			}
		};
		autoMapAction.setImageDescriptor(IconRegistry.getDescriptor("icons/asterix.gif"));
		autoMapAction.setToolTipText("Generate mapping");
		toolBarManager.add(autoMapAction);
	}

	/**
	 * Adds the actions for unmapping fields
	 * 
	 */
	private static void addUnmapActions(ToolBarManager toolBarManager, final PropertyFilterHandler viewer) {

		Action unmapAction = new Action() {
			public void run() {
				viewer.collapseAll();
			}
		};
		unmapAction.setImageDescriptor(IconRegistry.getDescriptor("icons/remove.gif"));
		unmapAction.setToolTipText("Unmap");
		toolBarManager.add(unmapAction);

		Action unmapAllAction = new Action() {
			public void run() {
				viewer.reset();
			}
		};
		unmapAllAction.setImageDescriptor(IconRegistry.getDescriptor("icons/removeAll.gif"));
		unmapAllAction.setToolTipText("Unmap All");
		toolBarManager.add(unmapAllAction);
	}

	public static ToolBar createToolBar(Composite parent, PropertyFilterHandler viewer, ToolBarType type) {
		// SWT.VERTICAL stacks the buttons in a column; SWT.FLAT draws them without raised borders.
		ToolBar toolBar = new ToolBar(parent, SWT.VERTICAL | SWT.FLAT);
		// Fills the cell horizontally, sits at the top, and grabs extra vertical space but not
		// horizontal.
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, true));

		ToolBarManager toolBarManager = new ToolBarManager(toolBar);

		addFieldActions(toolBarManager, viewer);
		if (type == ToolBarType.ADD_REMOVE_MOVE) {
			toolBarManager.add(new Separator());
			addMoveActions(toolBarManager, viewer);
		} else if (type == ToolBarType.ADD_REMOVE_EDIT_MAP) {
			// This layout gets a separator before the edit action and another before the generate
			// group; generate and unmap share one group.
			toolBarManager.add(new Separator());
			addEditActions(toolBarManager, viewer);
			toolBarManager.add(new Separator());
			addGenerateActions(toolBarManager, viewer);
			addUnmapActions(toolBarManager, viewer);
		}

		// Passing true forces the manager to create SWT tool items for all added actions; without
		// it the toolbar would show no buttons.
		toolBarManager.update(true);
		
		return toolBar;
	}
}
