package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.commands.DeleteElementCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;

/**
 * @see ComponentEditPolicy
 */
public class ElementEditPolicy extends ComponentEditPolicy {
	
	@Override
	public Command getCommand(Request request) {
		Command cmd = null;
		
		if (request.getType().equals(REQ_ADD)) {
			cmd = new AddConnectionCommand();
		} else if (request.getType().equals(REQ_DELETE)) {
			// Deleting an element and deleting a dependant both produce the same delete command.
			cmd = new DeleteElementCommand();
		} else if (request.getType().equals(REQ_DELETE_DEPENDANT)) {
			cmd = new DeleteElementCommand();
		} else {
			// Any other request type is handled by ComponentEditPolicy.
			cmd = super.getCommand(request);
		}
		return cmd;
	}
	
}
