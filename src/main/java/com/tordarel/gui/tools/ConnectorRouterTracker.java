/*
 * Drags a connector's endpoint, switching a MANUAL router to MANHATTAN for the drag and back to
 * MANUAL on release. handleDragStarted records the switch in routerSwitched and handleButtonUp
 * undoes it, so a connector that already used MANHATTAN keeps it.
 */
package com.tordarel.gui.tools;

import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.RouterStyle;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.tools.ConnectionEndpointTracker;

public class ConnectorRouterTracker extends ConnectionEndpointTracker {

	/**
	 * Flag indicating whether router was switched
	 */
	private boolean routerSwitched = false;

	public ConnectorRouterTracker(ConnectionEditPart cep) {
		super(cep);
	}
	
	/**
	 * The reconnect command runs only if a drag was in progress, but the router is checked for
	 * restoring in every case.
	 */
	@Override
	protected boolean handleButtonUp(int button) {
		if (stateTransition(STATE_DRAG_IN_PROGRESS, STATE_TERMINAL)) {
			eraseSourceFeedback();
			eraseTargetFeedback();
			executeCurrentCommand();
		}
		
		// The router is set back only when this tracker made the switch and the connector still
		// reports MANHATTAN.
		Connector connector = (Connector) ((ConnectorEditPart) getConnectionEditPart()).getModel();
		// switch back to MANUAL router at the end of dragging edge endpoint
		if (connector.getRouter().equals(RouterStyle.MANHATTAN.toString()) && routerSwitched) {
			connector.setPropertyValue(Connector.ROUTER_PROPERTY, RouterStyle.MANUAL.toString());
			routerSwitched = false;
		}
		
		return true;
	}

	@Override
	protected boolean handleDragStarted() {
		stateTransition(STATE_INITIAL, STATE_DRAG_IN_PROGRESS);

		Connector connector = (Connector) ((ConnectorEditPart) getConnectionEditPart()).getModel();
		// temporarily switch from MANUAL to MANHATTAN router while dragging edge endpoint
		if (connector.getRouter().equals(RouterStyle.MANUAL.toString())) {
			connector.setPropertyValue(Connector.ROUTER_PROPERTY, RouterStyle.MANHATTAN.toString());
			routerSwitched = true;
		}
		
		return false;
	}

	/**
	 * Consumes hover events by returning true without doing anything else.
	 */
	protected boolean handleHover() {
		return true;
	}

	@Override
	protected boolean handleDragInProgress() {
		// Updating the autoexpose helper first lets the viewer scroll while the endpoint is
		// dragged near its edges.
		updateAutoexposeHelper();
		return super.handleDragInProgress();
	}

}
