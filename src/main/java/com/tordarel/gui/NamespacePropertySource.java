/*
 * Exposes the two editable properties of a namespace in the property sheet, each wrapped so that
 * the validator's errors for the namespace can show next to it.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.util.MappingError;

/**
 * Property source for a namespace declaration: its prefix and its URI.
 */
public class NamespacePropertySource extends MappingPropertySource<Namespace> {

	public NamespacePropertySource(Namespace element, CommandStack commandStack, ModelListener listener, MappingContext mappingContext) {
		super(element, commandStack, listener, mappingContext);
	}

	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		// Map.get returns null when the validator has no entry for this namespace, and that null
		// is what both descriptors then receive.
		Map<MappingProperty, SortedSet<MappingError>> errors = owner.getValidator().getErrorsMap().get(element);
		List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();
		// NAME holds the prefix, and an empty prefix means the default namespace, as
		// MappingGenerator sets it.
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.NAME, "Prefix"), errors));
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.VALUE, "URI"), errors));
		return descriptors;
	}

}
