/*
 * Builds the input-side PortTEs once from the component's input metadata and resolves textual
 * references to them. The lookup methods strip the reference wrapper and split on dots. They then
 * pick a port through findPort and a field by exact name.
 */
package com.tordarel.gui.editors.transform.model;

import org.aldetec.util.string.StringUtils;

public class InputPortsTE implements IInputOutputPorts {
	private PortTE[] ports;
	private TransformEditorConfiguration configuration;
	
	public InputPortsTE(TransformEditorConfiguration conf, TransformMappingModelTE model) {
		this.configuration = conf;
		ports = conf.getPortTEFactory().createPorts(conf.getComponentProvider().getInMetadata(), true, model).toArray(new PortTE[0]);
	}

	@Override
	public PortTE[] getPorts() {
		return ports;
	}
	
	/**
	 * CTL references drop their first character and an optional "in.", so $in.0.name and $0.name
	 * both become 0.name; otherwise the text between IN_PREFIX and the first IN_SUFIX is kept.
	 */
	public FieldTE getInputField(String name) {
		if(configuration.isCTL()) {
			name = name.substring(1);
			if (name.startsWith("in."))
				name = name.substring(3);
		}
		else
			name = name.substring(FieldTE.IN_PREFIX.length(), name.indexOf(FieldTE.IN_SUFIX));
		String[] portField = name.split("\\."); //$NON-NLS-1$
		// A CTL reference without a dot, such as $name, is looked up in the first port.
		if (configuration.isCTL() && portField.length == 1) {
			PortTE port = ports[0];
			return port.getFieldByName(name);
		}
		PortTE port;
		// A missing port or a reference with no field part throws inside the try and yields null.
		try {
			port = findPort(portField[0]);
			return port.getFieldByName(portField[1]);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null when the text has no '$' anywhere; otherwise it drops the first character and a
	 * leading "in.", so $in.1.x becomes 1.x.
	 */
	public String preprocessExpression(String expression) {
		if (expression == null)
			return null;
		if (expression.indexOf("$") == -1)
			return null;
		expression = expression.substring(1);
		if (expression.startsWith("in.")) {
			expression = expression.substring(3);
		}
		return expression;
	}
	
	private PortTE findPortByParts(String[] parts) {
		if(parts == null || parts.length == 0)
			return null;
		return findPort(parts[0]);
	}
	
	/**
	 * A numeric identifier first matches a port's index and otherwise falls back to array
	 * position, or null beyond the array.
	 */
	private PortTE findPort(String identifier) {
		try {
			int index = Integer.parseInt(identifier);
			for (PortTE port : ports) {
				if (port.getIndex() == index) {
					return port;
				}
			}
			return index >= 0 && index < ports.length ? ports[index] : null;
		} catch (NumberFormatException ex) { // not a number: look up by port or metadata name
			for (PortTE port : ports) {
				if(port.getName().equals(identifier) || port.getRecordMetadata().getName().getValue().equals(identifier) ) {
					return port;
				}
			}
			return null;
		}
	}
	
	public PortTE getPortByExpression(String expression) {
		if (StringUtils.isEmpty(expression) || expression.charAt(0) != '$')
			return null;
		expression = preprocessExpression(expression);
		if (expression == null)
			return null;
		return findPortByParts(expression.split("\\."));
	}
}
