/*
 * Container edit policy that answers add and delete requests with new command objects and offers
 * no create command. Every other request type goes to ContainerEditPolicy.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteExternGraphParamtersCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Container edit policy for groups of external graph parameters.
 */
public class GraphContainerEditPolicy extends ContainerEditPolicy {

    @Override
    protected Command getCreateCommand(CreateRequest request) {
        // Returning null means a create request produces no command from this policy.
        return null;
    }
    
    @Override
    public Command getCommand(Request request) {
        if (request.getType().equals(REQ_ADD)) {
            // Both commands are built without arguments, so nothing from the request is passed
            // into them.
            return new AddElementCommand();
        } else if (request.getType().equals(REQ_DELETE)) {
            return new DeleteExternGraphParamtersCommand();
        } else {
            return super.getCommand(request);
        }
    }

}
