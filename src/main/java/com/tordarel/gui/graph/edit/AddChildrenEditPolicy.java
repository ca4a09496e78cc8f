package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddElementCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * An edit policy which handles the add-children requests.
 */
public class AddChildrenEditPolicy extends ContainerEditPolicy {

    protected Command getCreateCommand(CreateRequest request) {
        return null;
    }

    /* add-children requests other than ChangeBoundsRequest get
     * an AddElementCommand instead of the default handling
     */
    @Override
    public Command getCommand (Request request) {

        if (request.getType().equals(REQ_ADD)) {
            
            // Only ChangeBoundsRequest gets the inherited handling; any other add-children request
            // gets a no-argument AddElementCommand.
            if (request instanceof ChangeBoundsRequest)
                return super.getCommand(request);
            else 
                return new AddElementCommand();
        } else 
            return super.getCommand(request);
    }
}
