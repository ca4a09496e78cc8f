/*
 * Component policy that maps add requests to a new AddElementCommand and both delete request types
 * to a new DeleteElementCommand. Neither command receives data from the request, and all other
 * types fall back to ComponentEditPolicy.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;

/**
 * Component edit policy answering add and delete requests with element commands.
 */
public class ElementEditPolicy extends ComponentEditPolicy {

	@Override
	public Command getCommand(Request request) {
		
		Command cmd = null;
		if (request.getType().equals(RequestConstants.REQ_ADD)) {
			cmd = new AddElementCommand();
		} else if (request.getType().equals(RequestConstants.REQ_DELETE) ||
				   request.getType().equals(RequestConstants.REQ_DELETE_DEPENDANT)) {
			// Both delete request types share one command type.
			cmd = new DeleteElementCommand();
		} else
			cmd = super.getCommand(request);
		
		return cmd;
	}
}
