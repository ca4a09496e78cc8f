/*
 * Fills a menu on demand from the active graph editor's action registry. Each pass adds the
 * enabled actions listed for the listener's group, then one submenu per child group, each with its
 * own listener for that child. Submenus start with the parent's single item so they have something
 * to open, and each is filled when it is shown.
 */
package com.tordarel.gui.graph;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.MetaElement;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Fills a menu with the enabled actions of an element group in the active
 * graph editor and adds a submenu for each subgroup.
 */
public class ConnectorMenuListener implements IMenuListener {
	/**
	 * Group whose actions and subgroups are listed; null selects the model's root meta elements
	 * instead.
	 */
	private ElementGroup group;

	public ConnectorMenuListener() {
		this(null);
	}

	public ConnectorMenuListener(ElementGroup dir) {
		this.group = dir;
	}

	public void menuAboutToShow(IMenuManager m) {
		List<?> actionList = null;
		ActionRegistry actionRegistry = null;

		// Only a menu holding exactly one item is filled, so a menu that already has entries is
		// left as it is.
		if (m.getItems().length == 1) {

			IContributionItem noMetaItem = m.getItems()[0];
			GraphEditor graphEditor = null;

			/* Finding active graph editor since actions are stored there. */
			IWorkbenchPage[] workbenchPages = GuiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getPages();
			// There is no break, so when several pages have a graph editor active, the last page's
			// editor supplies the actions and the model.
			for (IWorkbenchPage workbenchPage : workbenchPages) {
				IEditorPart edPart = workbenchPage.getActiveEditor();
				if (edPart instanceof MultiPageGraphEditor) {
					graphEditor = ((MultiPageGraphEditor) edPart).getGraphEditor();
					actionRegistry = graphEditor.getActionRegistry();
					actionList = graphEditor.getGroupElementsActionList(group);
				}
			}

			Iterator<?> it = actionList.iterator();
			while (it.hasNext()) {
				String id = (String) it.next();
				IAction action = actionRegistry.getAction(id);
				// The find check skips actions already in the menu, so an id that appears twice in
				// the list yields one entry.
				if (action.isEnabled() && (m.find(action.getId()) == null)) {
					m.add(action);
				}
			}

			// we add menu entries from subgroups
			List<MetaElement> children = (group == null) ? graphEditor.getModel().getRootMetaElements()
					: group.getChangeSupport();
			for (MetaElement child : children) {
				if (child instanceof ElementGroup) {
					MenuManager submenu = new MenuManager(((ElementGroup) child).getName());
					// The submenu gets the same item the parent started with, so its own listener
					// sees exactly one item and fills it.
					submenu.add(noMetaItem);
					submenu.addMenuListener(new ConnectorMenuListener((ElementGroup) child));
					m.add(submenu);
				}
			}
		}
	}

}
