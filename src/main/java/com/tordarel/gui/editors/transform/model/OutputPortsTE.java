/*
 * Holds the output-side ports in a list and resolves CTL and ${out.} references to ports and
 * fields. It also passes add, remove and reorder requests to whichever port owns each field, and
 * each of those port calls marks that port's metadata dirty.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;
import com.tordarel.gui.model.FieldMetadata;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.util.string.StringUtils;

public class OutputPortsTE implements IInputOutputPorts {
	private List<PortTE> ports;
	private IExtendedMetadataProvider metadataProvider;
	
	public OutputPortsTE(InputPortsTE inputPorts, TransformEditorConfiguration conf, TransformMappingModelTE model) {
		this.metadataProvider = conf.getComponentProvider();
		this.ports= conf.getPortTEFactory().createPorts(metadataProvider.getOutMetadata(), false, model);
	}

	/**
	 * Returns a fresh array on each call, whereas getPortsAsList returns the backing list itself.
	 */
	@Override
	public PortTE[] getPorts(){
		return ports.toArray(new PortTE[ports.size()]);
	}
	
	public List<PortTE> getPortsAsList() {
		return ports;
	}

	/**
	 * Returns null if '$' appears nowhere; otherwise it drops the first character, whatever it is,
	 * and a leading "out.", so $out.0.id becomes 0.id.
	 */
	public String preprocessNameCTL(String expression) {
		if (expression == null)
			return null;
		if (expression.indexOf("$") == -1)
			return null;
		expression = expression.substring(1);
		if (expression.startsWith("out.")) {
			expression = expression.substring(4);
		}
		return expression;
	}
	
	/**
	 * Non-CTL names must contain both OUT_PREFIX and OUT_SUFIX; the text between them, such as
	 * 1.city from ${out.1.city}, goes to getFieldByName.
	 */
	public FieldTE getFieldByNameEx(String name, boolean isCTL) {
		if(isCTL) {
			String expression = preprocessNameCTL(name);
			return (expression != null) ? getFieldByNameCTL(expression) : null;
		}
		if(name.indexOf(FieldTE.OUT_PREFIX) != -1 && name.indexOf(FieldTE.OUT_SUFIX) != -1) {
			name = name.substring(FieldTE.OUT_PREFIX.length(), name.indexOf(FieldTE.OUT_SUFIX));
			return getFieldByName(name);
		}
		return null;
	}

	/**
	 * The first part is used as a list position, not as a port index, and the second as the exact
	 * field name; a non-numeric or out-of-range first part or a missing dot gives null.
	 */
	public FieldTE getFieldByName(String name) {
		String[] portField = name.split("\\."); //$NON-NLS-1$
		PortTE port;
		try {
			port = ports.get(Integer.parseInt(portField[0]));
			return port.getFieldByName(portField[1]);
		} catch (Exception e) {
			return null;
		}
	}
	
	private PortTE findPortByParts(String[] parts) {
		if(parts == null || parts.length == 0)
			return null;
		return findPort(parts[0]);
	}
	
	public PortTE getPort(String expression) {
		if (StringUtils.isEmpty(expression) || expression.charAt(0) != '$')
			return null;
		expression = preprocessNameCTL(expression);
		if (expression == null)
			return null;
		return findPortByParts(expression.split("\\."));
	}
	
	/**
	 * A number first matches a port index and then a list position; other text matches the port
	 * name or its record metadata name.
	 */
	private PortTE findPort(String identifier) {
		try {
			int index = Integer.parseInt(identifier);
			for (PortTE port : ports) {
				if (port.getIndex() == index) {
					return port;
				}
			}
			return index >= 0 && index < ports.size() ? ports.get(index) : null;
		} catch (NumberFormatException ex) { // not a number: look up by port or metadata name
			for (PortTE port : ports) {
				if(port.getName().equals(identifier) || port.getRecordMetadata().getName().getValue().equals(identifier) ) {
					return port;
				}
			}
			return null;
		}
	}

	public FieldTE getFieldByNameCTL(String name) {
		String[] portField = name.split("\\."); //$NON-NLS-1$
		PortTE port;
		// A name without a dot, like id from $id, refers to a field of the first port.
		if (portField.length == 1) {
			port = ports.get(0);
			return port.getFieldByName(name);
		} else {
			port = findPort(portField[0]);
			if(port != null )
				return port.getFieldByName(portField[1]);
			return null;
		}
	}
	
	public FieldTE getFieldByNameCaseInsensitive(String name) {
		for (PortTE port: ports) {
			FieldTE field = port.getFieldByNameCaseInsensitive(name);
			if (field != null)
				return field;
		}
		return null;
	}
	
	public PortTE getPortByName(String portName) {
		for (PortTE el : ports) {
			if (el.getName().equals(portName))
				return el;
		}
		return null;
	}
	
	/**
	 * A port position outside the list adds nothing and returns an empty list; a valid one inserts
	 * the new fields starting at targetFieldIdx.
	 */
	public List<FieldTE> addFields(List<FieldMetadata> dataFields, int targetPortIdx, int targetFieldIdx) {
		if (targetPortIdx >=0 && targetPortIdx < ports.size()) {
			return ports.get(targetPortIdx).addFields(dataFields, targetFieldIdx);
		} else {
			return new ArrayList<FieldTE>(0);
		}
	}
	
	public void addFields(List<FieldMetadata> dataFields, int targetPortIdx) {
		if (targetPortIdx >=0 && targetPortIdx < ports.size()) {
			ports.get(targetPortIdx).addFields(dataFields);
		} else {
			return;
		}
	}
	
	public List<FieldTE> addFields(List<FieldMetadata> dataFields) {
		if (ports.size() == 0) {
			return new ArrayList<FieldTE>(0);
		}
		return ports.get(ports.size() - 1).addFields(dataFields);
	}

	/**
	 * Tries Field plus the port's field count, or the target field's position when inserting
	 * before it, then adds _1, _2 and so on until no field has that name; with three fields and
	 * Field3 taken, Field3_1 is used.
	 */
	public void addNewField(PortTE port, FieldTE field) {
		int i = 0;
		String fieldName;
		boolean existsField = false;
		do {
			fieldName = "Field" + ((field == null) ? port.getFields().length : port.getFieldsAsList().indexOf(field)) + (i == 0 ? "" : "_" + i); //$NON-NLS-1$ //$NON-NLS-2$
			i++;
			existsField = false;
			for(FieldTE afield: port.getFields()) {
				if(afield.getName().equals(fieldName))
					existsField = true;
			}
		} while(existsField);
		port.addField(field, fieldName);
	}

	public void removeFields(List<FieldTE> fieldsToDelete) {
		for (FieldTE field : fieldsToDelete) {
			field.getParentPort().removeField(field);
		}
	}

	/**
	 * Walks the list backwards, so after each field goes to position 0 the fields sit at the top
	 * in their given order: for [a, b], b moves first and then a above it.
	 */
	public void moveTop(List<FieldTE> fieldsToTop) {
		for (int i = fieldsToTop.size() - 1; i >= 0; i--) {
			FieldTE field = fieldsToTop.get(i);
			field.getParentPort().moveTop(field);
		}
	}

	public void moveUp(List<FieldTE> fieldsToUp) {
		for (FieldTE field : fieldsToUp) {
			field.getParentPort().moveUp(field);
		}
	}

	public void moveDown(List<FieldTE> fieldsToDown) {
		for (FieldTE field : fieldsToDown) {
			field.getParentPort().moveDown(field);
		}
	}

	public void moveFloor(List<FieldTE> fieldsToFloor) {
		for (FieldTE field : fieldsToFloor) {
			field.getParentPort().moveFloor(field);
		}
	}
}
