package com.tordarel.gui;

import java.util.Iterator;

import com.tordarel.gui.MetadataTreeContentProvider.PortNode;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.aldetec.component.tree.writer.model.design.MappingProperty;

/**
 * Drop handler of a port property: the value is the index of the first dropped input port.
 */
public class PortDropHandler extends MappingDropHandler {

	public PortDropHandler(MappingProperty property, MappingPropertySource<?> propertyProvider) {
		super(property, propertyProvider);
	}

	@Override
	public String getDropValue(IStructuredSelection selection) {
		// Only the first port node counts, and other selected items are skipped. With no port node
		// the result is null.
		for (Iterator<?> it = selection.iterator(); it.hasNext();) {
			Object drop = it.next();
			if (drop instanceof PortNode) {
				// The index as text, for example "2", in the same form as the choices of
				// PortMappingProperty.
				return String.valueOf(((PortNode) drop).getPortIndex());
			}
		}
		return null;
	}

}
