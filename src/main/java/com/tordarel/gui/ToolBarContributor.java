/*
 * Lets a component update a toolbar manager to match the current selection.
 */
package com.tordarel.gui;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;

public interface ToolBarContributor {
	
	void updateToolBar(ISelection selection,IToolBarManager manager);

}
