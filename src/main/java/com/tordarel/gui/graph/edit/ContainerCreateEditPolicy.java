/*
 * Container policy for the connections group: add requests that are not a ChangeBoundsRequest
 * become a new AddConnectionCommand. Bounds-change adds and every other request type use the
 * ContainerEditPolicy dispatch.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddConnectionCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Container policy answering add requests that are not bounds changes with a
 * connection add command.
 */
public class ContainerCreateEditPolicy extends ContainerEditPolicy {

	/**
	 * Create requests sent through the inherited dispatch therefore get no command.
	 */
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}

	public Command getCommand(Request request) {
		Command cmd = null;
		if (request.getType().equals(RequestConstants.REQ_ADD)) {
			// An add that is a ChangeBoundsRequest keeps the inherited add handling.
			if (request instanceof ChangeBoundsRequest) { 
				cmd = super.getCommand(request);
			} else {
				cmd = new AddConnectionCommand();
			}
		} else {              
			cmd = super.getCommand(request);
		}
		return cmd;
	}
}
