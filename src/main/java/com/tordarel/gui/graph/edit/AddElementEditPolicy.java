/*
 * Container edit policy that answers every add request with a new AddElementCommand and sends all
 * other request types, create included, through the inherited ContainerEditPolicy dispatch.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddElementCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Container policy answering add requests with an element add command.
 * 
 */
public class AddElementEditPolicy extends ContainerEditPolicy {
	
	/**
	 * Returning null means a create request aimed at this container yields no command.
	 */
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}

	public Command getCommand(Request request) {
		Command cmd = null;
		// Add requests are matched by type alone, and the command is built without any data from
		// the request.
		if (request.getType().equals(RequestConstants.REQ_ADD)) {
			cmd = new AddElementCommand();
		} else {              
			cmd = super.getCommand(request);
		}
		return cmd;
	}

}
