/*
 * Direct-edit policy that turns the text typed into the host's cell editor into a command renaming
 * the host's ETLComponent.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.ComponentIdGenerator;
import com.tordarel.gui.model.ETLComponent;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/*
 * Policy for changing component name/id in graph.
 */
public class ComponentNameEditPolicy extends DirectEditPolicy {

	protected Command getDirectEditCommand(DirectEditRequest request) {
		// The editor value must be a String, and the host must be an ETLComponentEditPart whose
		// model is an ETLComponent, or these casts throw ClassCastException.
		String newName = (String)request.getCellEditor().getValue();
		ETLComponentEditPart editPart = (ETLComponentEditPart)getHost();
		ETLComponent component = (ETLComponent)editPart.getModel();
		return new ComponentIdGenerator(component, newName, true);
	}
	
	/**
	 * Left empty, so the figure shows no intermediate value while the user types.
	 */
	protected void showCurrentEditValue(DirectEditRequest request) {
		
	}

}
