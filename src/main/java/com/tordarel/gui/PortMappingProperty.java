/*
 * Offers the input port numbers as the choices of a mapping property: one choice per entry in the
 * input metadata list, written as text.
 */
package com.tordarel.gui;

import java.util.List;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;

import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Mapping property holding an input port number, chosen from the ports of the input metadata.
 */
public class PortMappingProperty extends MappingPropertyDescriptor {

	private List<DataRecordMetadata> inputMetadata;

	public PortMappingProperty(MappingProperty id, String displayName, List<DataRecordMetadata> inputMetadata) {
		super(id, displayName);
		this.inputMetadata = inputMetadata;
	}

	@Override
	public AttributeType getType() {
		// The list size is read on each call; three metadata entries give the choices "0", "1" and
		// "2", in port order.
		String[] ports = new String[inputMetadata.size()];
		for (int i = 0; i < ports.length; i++) {
			ports[i] = String.valueOf(i);
		}
		return new StringTemplateType(ports);
	}

}
