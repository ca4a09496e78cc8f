/*
 * Makes a JFace action that appears as a drop-down button whose menu comes from a given
 * MenuManager, through an inner IMenuCreator that builds the menu on request and disposes the
 * manager with it.
 */
package com.tordarel.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class ContextMenuAction extends Action {
	
	public ContextMenuAction(String text, MenuManager manager) {
		super(text, IAction.AS_DROP_DOWN_MENU);
		setMenuCreator(new ContextMenuCreator(manager));
	}
	
	class ContextMenuCreator implements IMenuCreator {
		private MenuManager menuManager;
		
		public ContextMenuCreator(MenuManager mng) {
			this.menuManager = mng;
		}
		
		public void dispose() {
			// Disposing the creator also disposes the manager it was given.
			menuManager.dispose();
		}
		/**
		 * Under a control, a new context menu is created; under a parent menu, the manager's
		 * existing menu is returned instead.
		 */
		public Menu getMenu(Control parent) {
			return menuManager.createContextMenu(parent);
		}
		public Menu getMenu(Menu parent) {
			return menuManager.getMenu();
		}
	}
}
