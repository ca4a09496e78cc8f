/*
 * Creates GEF connections with either of two gestures: press, drag and release, or click on the
 * source and then click on the target. The button and drag handlers move the tool through
 * STATE_INITIAL, STATE_DRAG, STATE_CONNECTION_STARTED and STATE_TERMINAL. Creation goes through
 * handleCreateConnection, which can open the new connector for editing. reactivate then hands
 * control back to a previous tool when one has been set.
 */
package com.tordarel.gui.tools;

import com.tordarel.gui.commands.AddConnectorCommand;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.preferences.PluginPreferencesConstants;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.Tool;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.AbstractConnectionCreationTool;

/**
 * @see com.tordarel.gui.tools.ConnectionCreationTool
 */
public class ConnectionCreationTool extends AbstractConnectionCreationTool {

	/**
	 * When set through setPreviousTool, reactivate switches the edit domain to this tool instead
	 * of rearming this one.
	 */
	private Tool previousTool = null;
	
	/**
	 * The default constructor. 
	 */
	public ConnectionCreationTool() {
		super();
	}

	/**
	 * @param factory the factory for new connections
	 */
	public ConnectionCreationTool(CreationFactory factory) {
		super();
		setFactory(factory);
	}

	@Override
	protected void reactivate() {
		if (previousTool != null) {
			getDomain().setActiveTool(previousTool);
		} else {
			super.reactivate();
		}
	}

	/**
	 * The first press enters STATE_DRAG and shows feedback. A press while a connection is already
	 * started, as in click-then-click, finishes the connection.
	 */
	protected boolean handleButtonDown(int button) {
		if (isInState(STATE_INITIAL)) {
			super.handleButtonDown(button);
			setState(STATE_DRAG);
			showSourceFeedback();
			showTargetFeedback();
			return true;
		} else if (isInState(STATE_CONNECTION_STARTED)) {
			setState(STATE_TERMINAL);
			if (handleCreateConnection()) {
				reactivate();
				return true;
			} else {
				return false;
			} 
		} else if (isInState(STATE_TERMINAL)) {
			return false;
		}
		return false;
	}

	/**
	 * A release in STATE_DRAG with no drag started moves to STATE_CONNECTION_STARTED, so the next
	 * press completes the connection. A release after handleDragStarted has moved to that state
	 * completes it at once.
	 */
	protected boolean handleButtonUp(int button) {
		if (isInState(STATE_DRAG)) {
			setState(STATE_CONNECTION_STARTED);
			handleDrag();
			return true;
		} else if (isInState(STATE_CONNECTION_STARTED)) {
			handleCreateConnection();
			setState(STATE_TERMINAL);
			reactivate();
			return true;
		} else if (isInState(STATE_INITIAL)) {
			return true;
		}
		return false;
	}

	protected boolean handleDragStarted() {
		if(stateTransition(STATE_DRAG, STATE_CONNECTION_STARTED)) {
			handleMove();
			return true;
		}
		return false;
	}

	protected boolean handleCreateConnection() {
		// With openEdgeContextMenu set, the command is taken before the superclass executes it, so
		// the new connector can be found afterwards. A connector without metadata is then selected
		// and sent a REQ_OPEN request.
		if (PluginPreferencesConstants.getStore().getBoolean("openEdgeContextMenu")) {
			Command command = getCommand();
			super.handleCreateConnection();
			
			if (command instanceof AddConnectorCommand) {
				Connector connector = ((AddConnectorCommand) command).getConnector();
				if (connector.getMetadata() == null) {
					ConnectorEditPart connectorEP = (ConnectorEditPart) getCurrentViewer().getEditPartRegistry().get(connector);
					getCurrentViewer().select(connectorEP);
					Request r = new Request(RequestConstants.REQ_OPEN);
					connectorEP.performRequest(r);
				}
			}
		} else {
			super.handleCreateConnection();
		}
		
		return true;
	}

	public void setPreviousTool(Tool previousTool) {
		this.previousTool = previousTool;
	}

	public Tool getPreviousTool() {
		return previousTool;
	}

	public boolean isInInitialState() {
		return isInState(STATE_INITIAL);
	}
}
