package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;

import java.util.List;

import org.eclipse.gef.commands.Command;

/**
 * Command to create a new connector.
 * 
 */
public class AddConnectorCommand extends Command {
	private static final TextResource TITLE = GraphEditor.getResources().createText(
			"ConnectorCommand.Title", "Connector");
	
	private Connector connector;
	private ETLComponent sourceComponent, targetComponent;
	private String outputPortName, inputPortName;
	private ETLComponent savedSourceComponent, savedTargetComponent;
	private String savedOutputPortName, savedInputPortName;
	private GraphMetadata metadata;
	private boolean sourceDetached = false, targetDetached = false;

	/**
	 * Create a command that attaches a connector to its source and target components.
	 */
	public AddConnectorCommand() {
		super(TITLE.toString());
	}

	public Connector getConnector() {
		return connector;
	}

	public void setConnector(Connector connector) {
		this.connector = connector;
		if (connector.getInputPort() != null) {
			// The input port's owner is recorded as the target, and the output port's as the
			// source, so undo and the getters fall back to these saved values.
			savedInputPortName = connector.getInputPort().getName();
			savedTargetComponent = connector.getTarget();
		}
		if (connector.getOutputPort() != null) {
			savedOutputPortName = connector.getOutputPort().getName();
			savedSourceComponent = connector.getSource();
		}
	}

	public ETLComponent getSourceComponent() {
		// Falls back to the component captured in setConnector when no new source was set.
		return sourceComponent != null ? sourceComponent : savedSourceComponent;
	}

	public void setSourceComponent(ETLComponent sourceComponent) {
		this.sourceComponent = sourceComponent;
	}

	public ETLComponent getTargetComponent() {
		return targetComponent != null ? targetComponent : savedTargetComponent;
	}

	public void setTargetComponent(ETLComponent targetComponent) {
		this.targetComponent = targetComponent;
	}

	public String getInputPortName() {
		return inputPortName;
	}

	public void setInputPortName(String inPort) {
		inputPortName = inPort;
	}

	public String getOutputPortName() {
		return outputPortName;
	}

	public void setOutputPortName(String outPort) {
		outputPortName = outPort;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
	public void execute() {
		redo();
	}

	/**
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	public void redo() {
		if (sourceComponent != null) {
			// The old source is detached before attaching, so the connector is never bound to two
			// output ports.
			connector.detachSource();
			// Without a port name the first free output port of the component is taken.
			if (outputPortName != null)
				connector.attachSource(sourceComponent.getOutputPort(outputPortName));
			else
				connector.attachSource(sourceComponent.getFreeOutputPort()); 
		}
		if (targetComponent != null) {
			connector.detachTarget();
			if (inputPortName != null)
				connector.attachTarget(targetComponent.getInputPort(inputPortName));
			else
				connector.attachTarget(targetComponent.getFreeInputPort());
		} 
		
		//copy metadata for pass-through connectors
		if (connector.getMetadata() == null && sourceComponent != null && sourceComponent.getInputConnectors() != null && sourceComponent.getComponentDescriptor().isPassThrough()) {
			List<Connector> inConnectors = sourceComponent.getInputConnectors();
			// With exactly one incoming connector its metadata is taken as is, except for
			// DATA_INTERSECTION, which needs per-port handling below.
			if (inConnectors.size() == 1 && !sourceComponent.getComponentDescriptor().getType().equals("DATA_INTERSECTION")) {
				connector.setMetadata(inConnectors.get(0).getMetadata());
			} else {
				//in case of multiple connectors leading to pass-through component
				//proceed only if metadata for all connectors are the same
				
				int numOfMetadata = inConnectors.size();
				int index = 0;
				boolean setMetadata = true; //default option, metadata will be set
				GraphMetadata metadataToSet = null;
				
				// For DATA_INTERSECTION output port 0 takes metadata from the connector on input
				// port 0, and output 2 from input port 1; other outputs get null. The attached
				// port's name counts, so a free port taken without a port name is matched too.
				if (sourceComponent.getComponentDescriptor().getType().equals("DATA_INTERSECTION")) {
					//special case DataIntersection can have 2 outputs with 2 metadata
					if ("0".equals(connector.getOutputPort().getName()) && inConnectors != null && !inConnectors.isEmpty() && inConnectors.get(0) != null) {
						for (Connector inC : inConnectors) {
							if(inC.getInputPort() != null && "0".equals(inC.getInputPort().getName())) {
								metadataToSet = inC.getMetadata();
								break;
							}
						}
					} else if ("2".equals(connector.getOutputPort().getName()) && inConnectors != null && !inConnectors.isEmpty()) {
						for (Connector inC : inConnectors) {
							if(inC.getInputPort() != null && "1".equals(inC.getInputPort().getName())) {
								metadataToSet = inC.getMetadata();
								break;
							}
						}
					}
				} else {
					// Takes the metadata of the first incoming connector that has any; connectors
					// without metadata are skipped.
					while (metadataToSet == null && index < numOfMetadata) {
						metadataToSet = inConnectors.get(index).getMetadata();
						index++;
					}
					//check if metadata of all connectors are the same
					if (metadataToSet != null) {
						for (int i = 0; i < numOfMetadata; i++) {
							// Null metadata on an incoming connector does not block the copy; only
							// a differing non-null value does.
							if(!((Object) metadataToSet).equals(inConnectors.get(i).getMetadata()) && inConnectors.get(i).getMetadata() != null) {
								setMetadata = false;
								break;
							}
						}
					}
				}
				
				if (setMetadata)
					connector.setMetadata(metadataToSet); 
			}
		}
		
		// An explicitly set metadata is only a fallback and never overwrites metadata already
		// inferred or present.
		if (connector.getMetadata() == null && this.metadata != null)
			connector.setMetadata(metadata);
		
		// Detach ports from connector when no components are set
		if (sourceComponent == null && targetComponent == null) {
			if (connector.getOutputPort() != null) {
				savedOutputPortName = connector.getOutputPort().getName();
				connector.detachSource();
				sourceDetached = true;
			}
			if (connector.getInputPort() != null) {
				savedInputPortName = connector.getInputPort().getName();
				connector.detachTarget();
				targetDetached = true;
			}
		}
		connector.updateEnabled();
	}

	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public void undo() {
		// If nothing was attached before, undo leaves the connector fully detached.
		if (savedOutputPortName == null && savedInputPortName == null) {
			connector.detachSource();
			connector.detachTarget();
		}
		if (sourceComponent != null && savedOutputPortName != null) {
			connector.detachSource();
			connector.attachSource(savedSourceComponent.getOutputPort(savedOutputPortName));
		}
		if (targetComponent != null && savedInputPortName != null) {
			connector.detachTarget();
			connector.attachTarget(savedTargetComponent.getInputPort(savedInputPortName));
		}
		if (sourceComponent == null && targetComponent == null) {
			// Reattachment only happens if the saved component is still in a graph and redo
			// actually detached that end.
			if (sourceDetached && savedSourceComponent.getGraph() != null) {
				Port newOutPort = savedSourceComponent.getOutputPort(savedOutputPortName);
				connector.attachSource(newOutPort);
				sourceDetached = false;
			}
			if (targetDetached && savedTargetComponent.getGraph() != null) {
				Port newInPort = savedTargetComponent.getInputPort(savedInputPortName);
				connector.attachTarget(newInPort);
				targetDetached = false;
			}
		}
		connector.updateEnabled();
	}

	public void setMetadata(GraphMetadata metadata) {
		this.metadata = metadata;
	}

	public GraphMetadata getMetadata() {
		return metadata;
	}

}
