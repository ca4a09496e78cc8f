package com.tordarel.gui.jface;

import org.eclipse.ui.PlatformUI;

/**
 * Checkable action that shows property categories when checked and hides them otherwise.
 */
class ToggleLockAction extends PropertySheetAction {
	/**
	 * @param viewer
	 *            the viewer
	 * @param name
	 *            the name of the action
	 */
	public ToggleLockAction(ExtPropertyViewer viewer, String name) {
		super(viewer, name);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.properties_categories_action_context");
	}

	@Override
	public void run() {
		ExtPropertyViewer ps = getViewer();
		if (isChecked()) {
			ps.showCategories();
		} else {
			ps.hideCategories();
		}
	}
}
