/*
 * Builds the property sheet entries for a WildcardAttribute mapping node: one for Include and one
 * for Exclude. Each is wrapped in an ErrorPropertyDescriptor with the node's validation errors and
 * gets its own ValueDropHandler bound to that property, so a drop on either entry fills only that
 * property.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;
import org.aldetec.component.tree.writer.util.MappingError;

/**
 * Property source for wildcard attribute node.
 * 
 */
public class WildcardAttributePropertySource extends MappingPropertySource<WildcardAttribute> {

	public WildcardAttributePropertySource(WildcardAttribute element, CommandStack commandStack,
			ModelListener listener, MappingContext mappingCrate) {
				super(element, commandStack, listener, mappingCrate);
	}

	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		// Looked up for this element alone, and null when the validator has no entry for it. The
		// same map is passed to both descriptors.
		Map<MappingProperty, SortedSet<MappingError>> errors = owner.getValidator().getErrorsMap().get(element);
		
		List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();
		
		MappingDropHandler dropHandler;
		
		
		// A new handler is made for each entry because a MappingDropHandler is bound to a single
		// property at construction and keeps it as a final field.
		dropHandler = new ValueDropHandler(MappingProperty.INCLUDE,this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.INCLUDE, "Include"),errors,dropHandler));
		dropHandler = new ValueDropHandler(MappingProperty.EXCLUDE,this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.EXCLUDE, "Exclude"),errors,dropHandler));
		
		return descriptors;
	}
}
