package com.tordarel.gui.commands;

import org.eclipse.draw2d.Bendpoint;

/**
 * Removes the bendpoint at the index of the connector.
 */
public class BendpointDeleteCommand extends BendpointCommand {

	private Bendpoint oldBendpoint;

	@Override
	public void execute() {
		// The removed bendpoint is kept so undo puts the same object back at the same index.
		oldBendpoint = getConnector().getBendpoints(getIndex());
		getConnector().removeBendpoint(getIndex());
	}

	@Override
	public void undo() {
		getConnector().addBendpoint(getIndex(), oldBendpoint);
	}
}
