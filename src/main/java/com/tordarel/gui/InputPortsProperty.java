/*
 * Offers input ports as choice items for a mapping property, computing the items from the stored
 * port metadata each time they are asked for.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.ChoiceAttributeType;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Property descriptor offering a choice of input ports.
 */
public class InputPortsProperty extends MappingPropertyDescriptor {
	
	/**
	 * Available input ports.
	 */
	private List<DataRecordMetadata> inputPorts;

	/**
	 * The port list is kept by reference and only read later, when the choice items are requested.
	 */
	public InputPortsProperty(MappingProperty id, String displayName, List<DataRecordMetadata> inputPorts) {
		super(id, displayName);
		this.inputPorts = inputPorts;
	}

	@SuppressWarnings("serial")
	@Override
	public AttributeType getType() {
        // A new anonymous choice type is built on every getType call, and its items are not
        // cached.
        AttributeType out = new ChoiceAttributeType() {
        	
            @Override
            protected String[] getItems() {
                return listInputNames(inputPorts);
            }
            
            /**
             * List the names and indexes of the input ports (for choice list).
             * 
             * @return the metadata names and port indexes
             */
            private String[] listInputNames(List<DataRecordMetadata> inputMetadata) {
            	Set<String> usedMetadata = new HashSet<String>();
        		List<String> toReturn = new LinkedList<String>();
        		int i = 0;
        		// Each port adds its metadata name followed by its zero-based position, so ports
        		// with metadata A and B give A, 0, B, 1; an empty port list gives an empty array.
        		for (DataRecordMetadata metadata : inputMetadata) {
        			if (!usedMetadata.contains(metadata.getName())) {
        				toReturn.add(metadata.getName());
        			}
        			toReturn.add(Integer.toString(i++));
        		}
        		return toReturn.toArray(new String[toReturn.size()]);
            }
        };
        return out;
	}
	
	
}
