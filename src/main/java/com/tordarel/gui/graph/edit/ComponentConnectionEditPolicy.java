package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.AddConnectorCommand;
import com.tordarel.gui.commands.ComponentPhaseCommand;
import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.graph.figures.ConnectorFigure;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExInteger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

/**
 * A connection edit policy for components
 *
 */
public class ComponentConnectionEditPolicy extends GraphicalNodeEditPolicy {

	protected Connection createDummyConnection(Request req) {
		// feedback connection shown while a connector is being created
		return new ConnectorFigure();
	}

	/**
	 * Returning null here or at any other exit tells GEF the target is not valid, so the cursor
	 * shows "not allowed" and nothing is executed.
	 */
	protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
		// anchor on the target end
		ConnectionAnchor anchor = getHostEditPart().getTargetConnectionAnchor(request);
		if (anchor == null)
			return null;

		// model for target anchor
		ETLComponent target = getComponent();
		if (target == null)
			return null;

		// The start command was stored on the request by getConnectionCreateCommand when the drag
		// began, so it always carries the new connector and its source.
		AddConnectorCommand command = (AddConnectorCommand) request.getStartCommand();

		// do not allow turning connector end into itself
		if (command.getSourceComponent() == target) {
			return null;
		}

		// pass metadata from the create request to the connector
		Object newObjectType = request.getNewObjectType();
		if (newObjectType instanceof GraphMetadata)
			command.setMetadata((GraphMetadata) newObjectType);

		// target port
		String portName = getComponentFigure().getPortName(anchor);
		command.setInputPortName(portName);
		command.setTargetComponent(target);

		// Phases are adjusted before any port move, so the chained result raises downstream phases
		// whenever the source phase is higher than the target phase.
		Command resultCommand = adjustPhases(command);

		Port targetPort = target.getInputPort(portName);
		// special case: connecting to non-multiple port which already has a
		// connection --> move the connection to another free port
		if (!targetPort.getPortDescriptor().isMultiple() && targetPort.getConnector() != null) {
			// free input port will be found here
			Port reconnectPort = null;
			// find free port
			Iterator<Port> i = target.inputPorts();
			while (i.hasNext()) {
				Port port = i.next();
				if ((port.getConnector() == null) || port.getPortDescriptor().isMultiple()) {
					reconnectPort = port;
					break;
				}
			}
			// no port found? --> return null
			if (reconnectPort == null)
				return null;

			// move the old connector to the found port
			AddConnectorCommand reconnectCommand = new AddConnectorCommand();
			reconnectCommand.setConnector(targetPort.getConnector());
			reconnectCommand.setInputPortName(reconnectPort.getName());
			reconnectCommand.setTargetComponent(target);
			// The old connector is moved away first and the new one is attached afterwards. In the
			// reverse order the port would briefly hold two connectors.
			return reconnectCommand.chain(resultCommand);
		} else
			return resultCommand;
	}

	protected Command getConnectionCreateCommand(CreateConnectionRequest request) {
		// anchor at the source end
		ConnectionAnchor anchor = getHostEditPart().getSourceConnectionAnchor(request);
		if (anchor == null)
			return null;

		// model for source anchor
		ETLComponent source = getComponent();
		ETLGraph g = source.getGraph();

		// free output port check
		String portName = getComponentFigure().getPortName(anchor);
		Port sourcePort = source.getOutputPort(portName);
		// An output port may feed only one connector, so a drag that starts from an occupied
		// output is refused.
		if (sourcePort.getConnector() != null)
			return null;

		// create connection using AddConnectorCommand
		AddConnectorCommand command = new AddConnectorCommand();
		// The connector is created here but is only attached when the command executes.
		command.setConnector(g.createConnector());
		command.setOutputPortName(getComponentFigure().getPortName(anchor));
		command.setSourceComponent(source);

		// store created command to request, the complete command
		// reads it back from the request
		request.setStartCommand(command);

		return command;
	}

	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		// anchor on the target end
		ConnectionAnchor anchor = getHostEditPart().getTargetConnectionAnchor(request);
		if (anchor == null)
			return null;

		// model for target anchor
		Connector conn = (Connector) request.getConnectionEditPart().getModel();

		// create new connection
		AddConnectorCommand command = new AddConnectorCommand();
		command.setConnector(conn);

		ETLComponent target = getComponent();
		// target port
		String portName = getComponentFigure().getPortName(anchor);
		// can move to: non-multiple and free port or multiple port
		if (target != conn.getInputPort().getComponent() || !conn.getInputPort().getPortDescriptor().isMultiple()
				|| !target.getInputPort(portName).getPortDescriptor().isMultiple()
				|| target.getInputPort(portName).getConnector() != null) {
			// This refuses a loop, where the connector would end on the component it comes from.
			if (target == conn.getOutputPort().getComponent())
				return null;

			command.setInputPortName(portName);
			command.setTargetComponent(target);

			Command commandWithPhases = adjustPhases(command);

			// target port already occupied: move its connector to the port
			// freed by the moved connector
			Port targetPort = target.getInputPort(portName);
			// The port being vacated by conn receives the connector that currently occupies the
			// target port. In effect, the two connectors swap ports.
			if (targetPort.getConnector() != null) {
				// connector currently attached to the target port
				Connector oldConnector = targetPort.getConnector();
				// unchain old connector
				AddConnectorCommand deleteCommand = new AddConnectorCommand();
				deleteCommand.setConnector(oldConnector);

				// re-attach old connector to the previous target port of the moved connector
				AddConnectorCommand recreateCommand = new AddConnectorCommand();
				recreateCommand.setConnector(oldConnector);
				recreateCommand.setOutputPortName(oldConnector.getOutputPort().getName());
				recreateCommand.setSourceComponent(oldConnector.getOutputPort().getComponent());
				recreateCommand.setInputPortName(conn.getInputPort().getName());
				recreateCommand.setTargetComponent(conn.getInputPort().getComponent());

				Command recreateCommandWithPhases = adjustPhases(recreateCommand);

				if (conn.getInputPort().getPortDescriptor().isMultiple()) {
					// Get index of affected ports. We operate with the name,
					// because
					// the name attribute is an integer representing "the index"
					// for the port with multiple connections.
					int index1 = Integer.valueOf(portName);
					int index2 = Integer.valueOf(conn.getInputPort().getName());
					// For a multiple port, the names are indices such as "0" or "1". The detach
					// that has the lower index runs first, so that shifting indices still point at
					// the intended ports, for example, with target 0 and previous 2, conn is
					// attached first. A name that is not numeric throws NumberFormatException.
					if (index1 <= index2)
						return deleteCommand.chain(commandWithPhases).chain(recreateCommandWithPhases);
					else
						return deleteCommand.chain(recreateCommandWithPhases).chain(commandWithPhases);
				} else
					return deleteCommand.chain(commandWithPhases).chain(recreateCommandWithPhases);
			} else {
				return commandWithPhases;
			}
		} else {
			// no command = unsuccessful reconnect
			return null;
		}
	}

	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		// anchor at the source end
		ConnectionAnchor anchor = getHostEditPart().getSourceConnectionAnchor(request);
		if (anchor == null)
			return null;

		// model for source anchor
		Connector conn = (Connector) request.getConnectionEditPart().getModel();

		// create new connection
		AddConnectorCommand command = new AddConnectorCommand();
		command.setConnector(conn);

		ETLComponent source = getComponent();
		// source port
		String portName = getComponentFigure().getPortName(anchor);
		// can move to: non-multiple and free port or multiple port
		if (source != conn.getOutputPort().getComponent() || !conn.getOutputPort().getPortDescriptor().isMultiple()
				|| !source.getOutputPort(portName).getPortDescriptor().isMultiple()
				|| source.getOutputPort(portName).getConnector() != null) {
			// This refuses a self-loop, where the component would connect to itself.
			if (source == conn.getInputPort().getComponent())
				return null;

			command.setOutputPortName(portName);
			command.setSourceComponent(source);

			Command commandWithPhases = adjustPhases(command);

			// source port already occupied: move its connector to the port
			// freed by the moved connector
			Port sourcePort = source.getOutputPort(portName);
			// The port being vacated by conn receives the occupant of the chosen output port, so
			// the two connectors swap.
			if (sourcePort.getConnector() != null) {
				// connector currently attached to the source port
				Connector oldConnector = sourcePort.getConnector();
				// unchain old connector
				AddConnectorCommand deleteCommand = new AddConnectorCommand();
				deleteCommand.setConnector(oldConnector);

				// re-attach old connector to the previous source port of the moved connector
				AddConnectorCommand recreateCommand = new AddConnectorCommand();
				recreateCommand.setConnector(oldConnector);
				recreateCommand.setOutputPortName(conn.getOutputPort().getName());
				recreateCommand.setSourceComponent(conn.getOutputPort().getComponent());
				recreateCommand.setInputPortName(oldConnector.getInputPort().getName());
				recreateCommand.setTargetComponent(oldConnector.getInputPort().getComponent());

				Command recreateCommandWithPhases = adjustPhases(recreateCommand);

				if (conn.getOutputPort().getPortDescriptor().isMultiple()) {
					// Get index of affected ports. We operate with the name,
					// because
					// the name attribute is an integer representing "the index"
					// for the port with multiple connections.
					int index1 = Integer.valueOf(portName);
					int index2 = Integer.valueOf(conn.getOutputPort().getName());
					// The order follows the same index rule as in getReconnectTargetCommand.
					if (index1 <= index2)
						return deleteCommand.chain(commandWithPhases).chain(recreateCommandWithPhases);
					else
						return deleteCommand.chain(recreateCommandWithPhases).chain(commandWithPhases);
				} else
					return deleteCommand.chain(commandWithPhases).chain(recreateCommandWithPhases);
			} else {
				return commandWithPhases;
			}
		} else {
			// no command = unsuccessful reconnect
			return null;
		}
	}

	/**
	 * Feedback is drawn on the scaled layer so that it follows the zoom level.
	 */
	protected IFigure getFeedbackLayer() {
		return getLayer(LayerConstants.SCALED_FEEDBACK_LAYER);
	}

	private ETLComponentEditPart getHostEditPart() {
		return ((ETLComponentEditPart) getHost());
	}

	private ETLComponent getComponent() {
		return (ETLComponent) getHost().getModel();
	}

	private ComponentFigure getComponentFigure() {
		return (ComponentFigure) ((GraphicalEditPart) getHost()).getFigure();
	}

	/**
	 * Adjust phase values (potentially) affected by creating/removing the connector of the given command.
	 */
	private Command adjustPhases(AddConnectorCommand connectorCommand) {
		final Command resultCommand;
		final Connector connector = connectorCommand.getConnector();
		final ETLComponent sourceComponent = connectorCommand.getSourceComponent();
		final ETLComponent targetComponent = connectorCommand.getTargetComponent();
		// If an end is missing, as happens for the delete-only commands, no phase change is made.
		if (connector != null && sourceComponent != null && targetComponent != null) {
			final ExInteger sourcePhase = sourceComponent.getPhase();
			final ExInteger targetPhase = targetComponent.getPhase();
			// A phase set by a parameter has no fixed number to compare, so it is left alone.
			if (sourcePhase.isParametrized() || targetPhase.isParametrized()) {
				// we cannot set the phases
				resultCommand = connectorCommand;
			} else {
				final int diffPhase = sourcePhase.getValue().intValue() - targetPhase.getValue().intValue();
				// The target must not run in an earlier phase than its source. For example, with
				// source 3 and target 1, the target and everything downstream of it is raised by
				// 2.
				if (diffPhase > 0) {
					resultCommand = adjustDownstreamPhases(connectorCommand, targetComponent, diffPhase);
				} else {
					resultCommand = connectorCommand;
				}
			}
		} else {
			resultCommand = connectorCommand;
		}
		return resultCommand;
	}

	/**
	 * Chains a ComponentPhaseCommand raising the phase of etlComponent by diffPhase to the given command,
	 * then does the same recursively for the components fed by its outputs.
	 */
	private Command adjustDownstreamPhases(Command command, ETLComponent etlComponent, int diffPhase) {
		return adjustDownstreamPhases(command, etlComponent, diffPhase, new HashSet<ETLComponent>());
	}

	private Command adjustDownstreamPhases(Command command, ETLComponent etlComponent, int diffPhase,
			Set<ETLComponent> visited) {
		if (!visited.add(etlComponent)) {
			return command;
		}
		// A parametrized component stops the walk, so components downstream of it are not raised
		// through this path.
		final ExInteger currentPhase = etlComponent.getPhase();
		if (currentPhase.isParametrized()) {
			return command;
		}
		final int newPhase = currentPhase.getValue().intValue() + diffPhase;
		command = command.chain(new ComponentPhaseCommand(etlComponent, new ExInteger(Integer.valueOf(newPhase))));
		// Visited components are skipped, so a cycle among output connectors ends the walk. A
		// component that is reachable by two paths gets a single phase command.
		for (Connector connector : etlComponent.getOutputConnectors()) {
			command = adjustDownstreamPhases(command, connector.getTarget(), diffPhase, visited);
		}
		return command;
	}
}
