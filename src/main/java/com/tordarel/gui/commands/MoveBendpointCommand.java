/*
 * Replaces one bendpoint of a connector and keeps the previous one so undo restores it; execute
 * must run before undo.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.Connector;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.Bendpoint;

/**
 * Moves the bendpoint at the index of the connector to the location.
 */
public class MoveBendpointCommand extends BendpointCommand {

	private Bendpoint oldBendpoint;

	protected Connector getConnection() {
		return getConnector();
	}

	@Override
	public void execute() {
		// Saved before setBendpoint overwrites the slot at the same index.
		oldBendpoint = getConnector().getBendpoints(getIndex());
		getConnector().setBendpoint(getIndex(), new AbsoluteBendpoint(getLocation()));
	}

	@Override
	public void undo() {
		getConnector().setBendpoint(getIndex(), oldBendpoint);
	}
}
