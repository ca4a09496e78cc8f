/*
 * Maps GEF requests on the host to this package's element commands: an add request yields a new
 * AddElementCommand, and both delete and delete-dependant requests yield a DeleteElementCommand.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;

public class GraphComponentEditPolicy extends ComponentEditPolicy {

	@Override
	public Command getCommand(Request request) {
		Command cmd = null;
		if (request.getType().equals(RequestConstants.REQ_ADD)) {
			cmd = new AddElementCommand();
		} else if (request.getType().equals(RequestConstants.REQ_DELETE)) {
			cmd = new DeleteElementCommand();
		}  else if (request.getType().equals(RequestConstants.REQ_DELETE_DEPENDANT)) {
			cmd = new DeleteElementCommand();
		} else {
			// Any other request type falls back to ComponentEditPolicy's own handling.
			cmd = super.getCommand(request);
		}
		return cmd;
	}
}
