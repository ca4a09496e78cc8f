package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.DeleteExternGraphParamtersCommand;
import com.tordarel.gui.model.GraphParameter;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;

/**
 * Edit policy of a graph parameter: a parameter read from a parameter file is deleted with
 * {@link DeleteExternGraphParamtersCommand}, any other with DeleteElementCommand; adding gives
 * AddElementCommand.
 */
public class GraphParameterComponentEditPolicy extends GraphComponentEditPolicy {

	@Override
	public Command getCommand(Request request) {
		// The host's model must be a GraphParameter.
		GraphParameter parameter = (GraphParameter) getHost().getModel();
		if (request.getType().equals(RequestConstants.REQ_DELETE) && parameter.isExternal()) {
			// set up for the parameter's own file, so a plain delete also has graph and file
			DeleteExternGraphParamtersCommand cmd = new DeleteExternGraphParamtersCommand();
			// The file is passed as its string form.
			cmd.setElement(parameter.getGraph(), parameter.getFile().toString());
			return cmd;
		}
		// Non-delete requests, and deletes of parameters not read from a file, go to
		// GraphComponentEditPolicy.
		return super.getCommand(request);
	}
}
