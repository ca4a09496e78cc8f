package com.tordarel.gui.graph.edit;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * EditPolicy that forwards move requests of the host to its parent
 * as move children requests.
 */
public class MoveToParentEditPolicy extends AbstractEditPolicy {

	public Command getCommand(Request req) {
		// Only REQ_MOVE is handled, and every other request gets null, which means no
		// contribution.
		if (REQ_MOVE.equals(req.getType())) {
			return getParentMoveCommand(req);
		}
		return null;
	}

	private Command getParentMoveCommand(Request req) {
		EditPart parent = getHost().getParent();
		if (parent != null) {
			// The shared request is retyped so that the parent builds the move for its children.
			req.setType(REQ_MOVE_CHILDREN);
			Command cmd = parent.getCommand(req);
			/*
			 * Restore the request type, the same request may be passed
			 * to other selected edit parts.
			 */
			req.setType(REQ_MOVE);
			return cmd;
		}
		// Without a parent, the move is blocked instead of ignored.
		return UnexecutableCommand.INSTANCE;
	}

}
