/*
 * Callback that receives a key event together with a selection.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.KeyEvent;

public interface KeySelectionListener {
	
	public void handleKey(KeyEvent event, ISelection selection);
		
}
