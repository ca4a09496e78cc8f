/*
 * A drag handle at one end of a connection, positioned by a ConnectionLocator for that end.
 * Dragging it starts a ConnectorRouterTracker whose command is named for a source or a target
 * reconnection.
 */
package com.tordarel.gui.graph.figures;

import com.tordarel.gui.tools.ConnectorRouterTracker;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.gef.tools.ConnectionEndpointTracker;

public class ConnectorEndpointHandle extends ConnectionHandle {
	private final int endPoint;

	public ConnectorEndpointHandle(ConnectionEditPart owner, int type) {
		setOwner(owner);
		// Any value other than ConnectionLocator.SOURCE is treated as the target end when naming
		// the command.
		endPoint = type;
		setLocator(new ConnectionLocator(getConnection(), type));
	}
	
    protected DragTracker createDragTracker() {
    	if (isFixed()) {
    		// A fixed handle returns no tracker, so it cannot be dragged.
    		return null;
    	}

    	ConnectionEndpointTracker tracker = new ConnectorRouterTracker((ConnectionEditPart)getOwner());
    	if (endPoint == ConnectionLocator.SOURCE) {
    		tracker.setCommandName("Reconnection source"); //$NON-NLS-1$
    	} else {
    		tracker.setCommandName("Reconnection target"); //$NON-NLS-1$
    	}
    	tracker.setDefaultCursor(getCursor());
    	return tracker;
    } 

}
