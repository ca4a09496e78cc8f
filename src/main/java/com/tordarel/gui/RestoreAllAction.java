/*
 * Action whose run tells its listener that the selection was cleared; selectionChanged does
 * nothing.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.viewers.SelectionChangedEvent;

public class RestoreAllAction extends SelectionAwareAction {

	public RestoreAllAction(AttributeListener manager){
		super(manager);
		setText("Restore All Values"); //$NON-NLS-1$
		setToolTipText("Restore All Paramaters Values"); //$NON-NLS-1$
		setImageDescriptor(IconRegistry.getDescriptor("icons/rem_all_co.gif")); //$NON-NLS-1$
		this.manager = manager;
	}

	public void run() {
		manager.selectionCleared();
	}

	public void selectionChanged(SelectionChangedEvent event) {
	}
	
}
