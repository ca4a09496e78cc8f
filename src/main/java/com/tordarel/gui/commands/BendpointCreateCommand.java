package com.tordarel.gui.commands;

import org.eclipse.draw2d.AbsoluteBendpoint;

/**
 * Adds a bendpoint at the location to the connector at the index.
 */
public class BendpointCreateCommand extends BendpointCommand {

	@Override
	public void execute() {
		getConnector().addBendpoint(getIndex(), new AbsoluteBendpoint(getLocation()));
	}

	@Override
	public void undo() {
		// Undo removes by the same index, so it needs the new bendpoint to still be at that index.
		getConnector().removeBendpoint(getIndex());
	}
}
