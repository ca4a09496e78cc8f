/*
 * Resets the GEF zoom to 100% and can disable itself when the view is already at that level. run
 * writes 1.0 to the shared ZoomManager. zoomChanged rereads the manager's current zoom, not its
 * argument, to update enablement.
 */
package com.tordarel.gui.actions;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.action.Action;

public class Zoom100Action extends Action {

	  public static String zoom100ActionId = "zoom.100";
	
	  protected ZoomManager zoomManager;

	  public Zoom100Action(ZoomManager zoomManager) {
		super();
		this.zoomManager = zoomManager;
		setToolTipText("Zoom 100%");
		setId(zoom100ActionId);
		setActionDefinitionId(zoom100ActionId);
	  }

	  public void run() {
		zoomManager.setZoom(1.0);
	  }

	  public void zoomChanged(double zoom) {
		// For example, a zoom of 1.5 enables the action, while exactly 1.0 disables it, since
		// resetting would change nothing.
		setEnabled(zoomManager.getZoom() != 1.0);
	  }

}
