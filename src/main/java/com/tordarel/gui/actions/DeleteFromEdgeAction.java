/*
 * Deletes a selected component and keeps its single edge in place when that is possible; for any
 * other selection it hands the delete to a wrapped delete action. isFromEdgeEnabled decides which
 * case applies, and both calculateEnabled and run call it on the current selection.
 * createDeleteFromEdgeCommand builds one compound command from two connector commands and a
 * component delete. The wrapped action is initialised and asked for enablement through this
 * action, so one menu entry covers both cases.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.commands.AddConnectorCommand;
import com.tordarel.gui.commands.DeleteCommand;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.model.ETLComponent;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class DeleteFromEdgeAction extends SelectionAction {
	/**
	 * Action id, applied through setId in init.
	 */
	public static String ID = "com.tordarel.gui.deletefromedge";	

	/**
	 * Fallback used when the selection is not a single pass-through component. When it is null, no
	 * other selection enables this action.
	 */
	private DeleteElementsAction elementsDeleteAction = null;
	
	public DeleteFromEdgeAction(IWorkbenchPart part, DeleteElementsAction deleteAction) {
		super(part);
		elementsDeleteAction = deleteAction;
	}

	/**
	 * Returns true only for a selection of exactly one ETLComponentEditPart whose component has
	 * exactly one input and one output connector. Both connectors must hold the very same metadata
	 * object, compared by reference rather than equals. A component with 1 input and 2 outputs
	 * gives false.
	 */
	public static boolean isFromEdgeEnabled(List<?> objects) {
		if (objects.isEmpty()) {
			return false;
		}
		
		if (objects.size() > 1) {
			return false;
		}

		if (! (objects.get(0) instanceof ETLComponentEditPart)) {
			return false;
		}
		
		ETLComponentEditPart componentEditPart = (ETLComponentEditPart) objects.get(0);
		
		// The edit part's model is assumed to be an ETLComponent; any other model throws
		// ClassCastException.
		ETLComponent component = (ETLComponent) componentEditPart.getModel();
		
		// only a component with one input and one output edge carrying the same metadata can be removed from the edge
		if (!(component.getInputConnectors().size() == 1 && component.getOutputConnectors().size() == 1 &&
				component.getInputConnectors().get(0).getMetadata() == component.getOutputConnectors().get(0).getMetadata())) {
			
			return false;
		}
		
		return true;
	}
	
	
	@Override
	protected boolean calculateEnabled() {
		// The edge case wins. Otherwise enablement is whatever the wrapped action computes.
		if (isFromEdgeEnabled(getSelectedObjects())) {
			return true; 
		} else if (elementsDeleteAction != null) {
			return elementsDeleteAction.calculateEnabled();
		} else {
			return false;
		}
	}

	
	@Override
	protected void init() {
		super.init();
		setText(GEFMessages.DeleteAction_Label);
		setToolTipText(GEFMessages.DeleteAction_Tooltip);
		setId(ID);
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		setEnabled(true);
		// The wrapped action is initialised here as well, so its state is set up before
		// calculateEnabled or run delegate to it.
		if (elementsDeleteAction != null) {
			elementsDeleteAction.init();
		}
	}
	
	/**
	 * Expects a list already accepted by isFromEdgeEnabled, since it reads index 0 of both
	 * connector lists without checks. The commands run in the order they are added. First comes a
	 * command given only the output connector, then the input connector re-pointed at the output's
	 * target and input port, then removal of the component from its graph.
	 */
	public static Command createDeleteFromEdgeCommand(List<?> objects) {
		ETLComponentEditPart componentEditPart = (ETLComponentEditPart) objects.get(0);
		
		ETLComponent component = (ETLComponent) componentEditPart.getModel();
		
		CompoundCommand resultCommand = new CompoundCommand();
		
		AddConnectorCommand deleteEdgeCommand =  new AddConnectorCommand();
		deleteEdgeCommand.setConnector(component.getOutputConnectors().get(0));
		resultCommand.add(deleteEdgeCommand);
		
		AddConnectorCommand connectorCommand = new AddConnectorCommand();
		connectorCommand.setConnector(component.getInputConnectors().get(0));
		// Target and port name are read from the output connector now, while the command is being
		// built, before any of the commands execute.
		connectorCommand.setTargetComponent(component.getOutputConnectors().get(0).getTarget());
		connectorCommand.setInputPortName(component.getOutputConnectors().get(0).getInputPort().getName());
		resultCommand.add(connectorCommand);
		
		DeleteCommand deleteComponentCommand =  new DeleteCommand();
		deleteComponentCommand.setGraph(component.getGraph());
		deleteComponentCommand.setComponent(component);
		resultCommand.add(deleteComponentCommand);
		
		return  resultCommand;
	}

	
	
	@Override
	public void run() {
		super.run();

		// The selection is checked again here because enablement may have come from the fallback.
		// The fallback runs only if it reports itself enabled.
		if (!isFromEdgeEnabled(getSelectedObjects())) {
			if (elementsDeleteAction != null && elementsDeleteAction.isEnabled()) {
				elementsDeleteAction.run();
			}
		} else {
			execute(createDeleteFromEdgeCommand(getSelectedObjects()));
		}
	}
}
