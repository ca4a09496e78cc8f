/*
 * Starts a RenameMetaAction when a configured key is released in a given viewer's control. Nothing
 * happens unless exactly one edit part is selected and the viewer's edit domain is a
 * DefaultEditDomain, whose editor part the action is built for.
 */
package com.tordarel.gui.graph.edit;

import java.util.List;

import com.tordarel.gui.actions.RenameMetaAction;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.ui.parts.AbstractEditPartViewer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Simple key listener that runs an action when the given key is released in the viewer with a single selected edit part.
 *
 */
public class ViewerKeyListener implements KeyListener {

	private AbstractEditPartViewer viewer;
	private int keyCode;

	public ViewerKeyListener(AbstractEditPartViewer viewer, int keyCode) {
		this.viewer = viewer;
		this.keyCode = keyCode;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// nothing
	}
	
	@Override
	public void keyReleased(KeyEvent ev) {
		// The masked test passes when every bit of keyCode is set in the event's code, and events
		// from other controls are ignored.
		if((ev.keyCode & keyCode) == keyCode && ev.getSource() == viewer.getControl()) {	
			List<?> selectedParts = viewer.getSelectedEditParts();
			if(selectedParts.size() != 1)
				return;
			
			if (viewer.getEditDomain() instanceof DefaultEditDomain == false) {
				return;
			}
			
			DefaultEditDomain domain = (DefaultEditDomain) viewer.getEditDomain();
			RenameMetaAction action = new RenameMetaAction(domain.getEditorPart());
			action.update();
			if (action.isEnabled()) {
				action.run();
			}
		}
	}

}
