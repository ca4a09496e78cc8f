/*
 * Lets a connection in the graph editor take a component dropped or created on it, splicing that
 * component between the connection's two ends. getCommand sorts requests: creations go to
 * createComponentCommand, moves and adds of one unconnected component go to
 * createInsertComponentCommand, and both end in createReconnectCommand, which rewires the host
 * connector and, when needed, adds a second one. getTargetEditPart asks getCommand first, so the
 * connector is only the drop target when the resulting command can run.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddComponentCommand;
import com.tordarel.gui.commands.AddConnectorCommand;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.ComponentPhaseCommand;
import com.tordarel.gui.commands.CreateComponentCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.commands.GraphCompoundCommand;
import com.tordarel.gui.commands.SetLocationCommand;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.Note;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;

public class ConnectorEditPolicy extends ConnectionEditPolicy {
	
	/**
	 * Returns the host when it provides an executable command for the given request,
	 * otherwise the default target edit part.
	 */
	@Override
	public EditPart getTargetEditPart(Request request){
		// The full command is built here only to test it; super.getCommand may return null, which
		// also falls through to the default target.
		Command c = getCommand(request);		
		if(c != null && c != UnexecutableCommand.INSTANCE)
			return getHost();
		else return super.getTargetEditPart(request);		
	}
	
	/**
	 * Returns the Command or the UnexecutableCommand. A component dropped on the connector
	 * is inserted into it only if it has ports and no connections yet.
	 */	
	@Override
	public Command getCommand(Request request) {		
		if(request instanceof CreateRequest)
			return createComponentCommand((CreateRequest)request);		
		if (request.getType().equals(REQ_ADD) || request.getType().equals(REQ_MOVE)){
			Connector conn = (Connector)getHost().getModel();
			if(request instanceof ChangeBoundsRequest) {
				ChangeBoundsRequest chBRequest = (ChangeBoundsRequest) request;
				List editParts = chBRequest.getEditParts();
				if(editParts.size() == 1 && editParts.get(0) instanceof ETLComponentEditPart) {
					ETLComponent droppedComponent = (ETLComponent)((ETLComponentEditPart)editParts.get(0)).getModel();					
					// The component must have at least one port of either kind and no connectors
					// on either side, so only a free-standing component can be spliced in;
					// anything else, or a multi-part selection, gets the unexecutable command.
					if ((droppedComponent.getInputPortsSize() > 0 || droppedComponent.getOutputPortsSize() > 0) && droppedComponent.getInputConnectors().size() == 0 && droppedComponent.getOutputConnectors().size() == 0) 
						return createInsertComponentCommand(conn, droppedComponent, ((ChangeBoundsRequest) request).getMoveDelta());
				}
				return UnexecutableCommand.INSTANCE;
			} else {			
				// Add or move requests that are not change-bounds requests get a bare
				// AddElementCommand with nothing set on it.
				return new AddElementCommand();
			}				
		}			
		// this is to delete a dependent object (ie a bend point)
		else if(request.getType().equals(REQ_DELETE_DEPENDANT)) {
			return new DeleteElementCommand();		
		}
		return super.getCommand(request);
	}
	
	
	/**
	 * Deleting the connection is expressed as an AddConnectorCommand that carries only the host
	 * connector.
	 */
	protected Command getDeleteCommand(GroupRequest request) {
		AddConnectorCommand c = new AddConnectorCommand();
		Connector conn = (Connector)getHost().getModel();
		c.setConnector(conn);
		return c;
	}
	
	private Command createInsertComponentCommand(Connector connector, ETLComponent dropppedComponent, Point point) {		
		ETLGraph graph = connector.getGraph();
		AddComponentCommand addCommand = new AddComponentCommand();	
		addCommand.setGraph(graph);
		addCommand.setComponent(dropppedComponent);
		Command result = addCommand;
		SetLocationCommand changePositionCommand = new SetLocationCommand();
		changePositionCommand.setComponent(dropppedComponent);
		// The new location is the component's current location shifted by the drag delta, worked
		// out while the command is built; a component at (50,40) dragged by (30,-10) is placed at
		// (80,30).
		changePositionCommand.setLocation(dropppedComponent.getLocation().translate(point));
		result = result.chain(changePositionCommand);
		Command connectorsCommand = createReconnectCommand(connector, dropppedComponent);
		// Order matters: the add and relocate chain goes in before the rewiring, so the component
		// is in the graph when its connectors change.
		GraphCompoundCommand compoundCommand = new GraphCompoundCommand();
		compoundCommand.add(result);
		compoundCommand.add(connectorsCommand);
		return compoundCommand;		
	}
	
	private Command createReconnectCommand(Connector connector, ETLComponent dropppedComponent) {
		// both source and target components
		ETLComponent previousTargetComponent = connector.getTarget();
		// Both ends are read before any command runs, since the host connector's target is
		// replaced once the chain executes.
		ETLComponent previousSourceComponent = connector.getSource();
		
		
		// The inserted component takes the phase of the upstream component, not the downstream
		// one.
		ComponentPhaseCommand setPhaseCommand = new ComponentPhaseCommand(dropppedComponent, previousSourceComponent.getPhase());
		
		Command result = setPhaseCommand;
		
		// The downstream port name is saved now so a new connector can point back to it after the
		// host connector is retargeted.
		String targetPort = connector.getInputPort().getName();
		// attach the component to the connector's graph
		dropppedComponent.setGraph(connector.getGraph());	
		boolean addNewEdge = false;
		// reconnect the component with the graph
		if(dropppedComponent.getInputPortsSize() > 0) {
			AddConnectorCommand connectorCommand = new AddConnectorCommand();
			connectorCommand.setTargetComponent(dropppedComponent);
			connectorCommand.setConnector(connector);
			connectorCommand.setInputPortName(dropppedComponent.getInputPorts().get(0).getName());
			addNewEdge = true;			
			result = result.chain(connectorCommand);			
		}	
		if(dropppedComponent.getOutputPortsSize() > 0) {
			AddConnectorCommand connectorCommand = new AddConnectorCommand(); 
			connectorCommand.setSourceComponent(dropppedComponent);
			connectorCommand.setOutputPortName(dropppedComponent.getOutputPorts().get(0).getName());						
			// With no input ports the host connector is reused with the dropped component as its
			// source at its first output port.
			if(!addNewEdge) {
				connectorCommand.setConnector(connector);			
				result = result.chain(connectorCommand);
			} else {
				// With both port kinds a second connector is created with the old connector's
				// metadata, running from C's first output port to B at the saved port name, giving
				// A to C to B.
				connectorCommand.setConnector(connector.getGraph().createConnector()); // create new connector
				connectorCommand.setMetadata(connector.getMetadata());
				connectorCommand.setTargetComponent(previousTargetComponent);
				connectorCommand.setInputPortName(targetPort);
				result = result.chain(connectorCommand);
			}
			
		}
		return result;	
	}
	
	/**
	 * Notes cannot be dropped on a connector and return the unexecutable command; any other
	 * non-component object returns null so the request is left to other parts.
	 */
	protected Command createComponentCommand(CreateRequest request) {
		Object newObject = request.getNewObject();
		if (newObject instanceof Note) {
			return UnexecutableCommand.INSTANCE;
		}
		if (!(newObject instanceof ETLComponent))
			return null;
		CreateComponentCommand createCommand = new CreateComponentCommand();
		Connector connector = (Connector)getHost().getModel();
		// compute the center position in between of the two connected components
		if(getHost() instanceof GraphicalEditPart) {
			Rectangle position = new Rectangle(((GraphicalEditPart)getHost()).getFigure().getBounds());				
			// The new component is centred between the two connected components using integer
			// halves; with the source at x=100 and the target at x=301 it lands at 100 + 201/2 =
			// 200, while width and height come from the connector figure's bounds.
			position.x = connector.getOutputPort().getComponent().getLocation().x + (connector.getInputPort().getComponent().getLocation().x - connector.getOutputPort().getComponent().getLocation().x)/2; 
			position.y = connector.getOutputPort().getComponent().getLocation().y + (connector.getInputPort().getComponent().getLocation().y - connector.getOutputPort().getComponent().getLocation().y)/2; 
			createCommand.setBounds(position);
		}
		ETLGraph graph = connector.getGraph();
		createCommand.setGraph(graph);
		ETLComponent newComponent = (ETLComponent)newObject;
		createCommand.setComponent(newComponent);
		Command connectorsCommand = createReconnectCommand(connector, (ETLComponent)newObject);
		if(connectorsCommand == null) return createCommand;		
		GraphCompoundCommand compoundCommand = new GraphCompoundCommand();
		compoundCommand.add(createCommand);
		compoundCommand.add(connectorsCommand);
		return compoundCommand;
	}
	
}
