package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddConnectionCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;

/**
 * Component policy of a connection's tree item. The connection actions replace a connection by a
 * delete plus an add: add answers an {@link AddConnectionCommand}, delete a DeleteElementCommand.
 */
public class ConnectionComponentEditPolicy extends GraphComponentEditPolicy {

	@Override
	public Command getCommand(Request request) {
		// Add requests always get a new AddConnectionCommand. Every other type, delete included,
		// is left to GraphComponentEditPolicy.
		if (request.getType().equals(RequestConstants.REQ_ADD)) {
			return new AddConnectionCommand();
		}
		return super.getCommand(request);
	}
}
