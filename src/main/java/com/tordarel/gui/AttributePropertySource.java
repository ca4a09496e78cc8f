/*
 * Builds the property sheet entries for an Attribute mapping node: one for the name and one for
 * the value. Each entry is wrapped in an ErrorPropertyDescriptor with the validation errors the
 * owner's validator holds for this element. Only the value entry gets a ValueDropHandler, so drag
 * and drop can fill the value but not the name.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.util.MappingError;

/**
 * Property source for attribute node.
 * 
 *
 */
public class AttributePropertySource extends MappingPropertySource<Attribute> {

	public AttributePropertySource(Attribute element, CommandStack commandStack,
			ModelListener listener, MappingContext mappingCrate) {
				super(element, commandStack, listener, mappingCrate);
	}


	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		// The map is looked up for this element alone and is null when the validator has no entry
		// for it. It is passed unchanged to both descriptors.
		Map<MappingProperty, SortedSet<MappingError>> errors = owner.getValidator().getErrorsMap().get(element);

		List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();

		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.NAME, "Attribute name"), errors));
		MappingDropHandler dropHandler;
		
		dropHandler = new ValueDropHandler(MappingProperty.VALUE, this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.VALUE, "Value"), errors,dropHandler));

		return descriptors;
	}

}
