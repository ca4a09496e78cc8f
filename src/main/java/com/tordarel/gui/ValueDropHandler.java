/*
 * Turns a dropped selection of input ports and input fields into a value-mapping string for the
 * edited property. Each dropped item becomes a $port reference. An item is kept only if the tagger
 * reports its port available on the container of the edited element.
 */
package com.tordarel.gui;

import java.util.Iterator;

import com.tordarel.gui.MetadataTreeContentProvider.PortNode;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class ValueDropHandler extends MappingDropHandler {
	
	private MappingContext mappingCrate;
	
	public ValueDropHandler(MappingProperty property, MappingPropertySource<?> propertyProvider, MappingContext mappingCrate) {
		super(property, propertyProvider);
		this.mappingCrate = mappingCrate;
	}

	@Override
	public String getDropValue(IStructuredSelection selection) {
		StringBuilder listBuilder = new StringBuilder();
		// A container element is its own target; any other element uses its parent container.
		ContainerNode parent = propertyProvider.getElement() instanceof ContainerNode ?
				(ContainerNode) propertyProvider.getElement() : propertyProvider.getElement().getParent();
		
		for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
			Object drop = it.next();
			if (drop instanceof PortNode) {
				int portIndex = ((PortNode) drop).getPortIndex();
				if (mappingCrate.getTagger().isPortAvailable(parent, portIndex)) {
					listBuilder.append('$')
							.append(portIndex)
							.append(".*") //$NON-NLS-1$
							.append(";"); //$NON-NLS-1$
				}
			} else if (drop instanceof DataFieldMetadata) {
			    DataFieldMetadata field = (DataFieldMetadata)drop;
			    // The port is the index of the field's record in the input metadata, matched by
			    // identity; a record not in the list gives -1.
			    int portIndex = getPortIndex(field.getDataRecordMetadata());
				if (mappingCrate.getTagger().isPortAvailable(parent, portIndex)) {
					listBuilder
							.append('$')
							.append(portIndex)
						     .append('.')
						     .append(field.getName())
						     .append(";"); //$NON-NLS-1$
				}
			}
		}
		
		if (listBuilder.length() > 0) {
			String newPropertyValue = (String) propertyProvider.getPropertyValue(property);
			if (!StringUtils.isEmpty(newPropertyValue)) {
				newPropertyValue += ';';
			}
			if (newPropertyValue == null) {
				newPropertyValue = listBuilder.substring(0, listBuilder.length() - 1);
			} else {
				newPropertyValue += listBuilder.substring(0, listBuilder.length() - 1);
			}
			
			// Drops the trailing separator. Example: port node 0 and field id of record 1 build
			// $0.*;$1.id; and return $0.*;$1.id.
			return listBuilder.substring(0, listBuilder.length() - 1);
		} else {
			// Null when nothing in the selection was accepted.
			return null;
		}
	}
	
	private int getPortIndex(DataRecordMetadata dataRecord) {
		for (int portNumber=0; portNumber<mappingCrate.getInputMetadata().size(); portNumber++) {
			if (mappingCrate.getInputMetadata().get(portNumber) == dataRecord) {
				return portNumber;
			}
		}
		return -1;
	}

}
