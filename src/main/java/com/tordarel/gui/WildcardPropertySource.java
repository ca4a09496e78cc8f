/*
 * Lists the property descriptors shown for a wildcard node: include, exclude, write null element
 * and omit null element. Each descriptor pairs a mapping property descriptor with the validator's
 * errors for this node and with a value drop handler for the same property. The errors come from
 * the owner's validator, looked up by the node. The same error map is passed to all four
 * descriptors.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.WildcardNode;
import org.aldetec.component.tree.writer.util.MappingError;

/**
 * Property source for wildcard node. Provides properties for {@link MappingProperty#INCLUDE} , {@link MappingProperty#EXCLUDE},
 * {@link MappingProperty#WRITE_NULL_ELEMENT}, {@link MappingProperty#OMIT_NULL_ELEMENT} fields.
 * 
 */
public class WildcardPropertySource extends MappingPropertySource<WildcardNode> {

	public WildcardPropertySource(WildcardNode element, CommandStack commandStack, ModelListener listener,
			final MappingContext mappingCrate) {
		super(element, commandStack, listener, mappingCrate);
	}

	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		// The per-property errors for this node, taken from the validator's map keyed by element;
		// every descriptor gets the whole map.
		Map<MappingProperty, SortedSet<MappingError>> errors = owner.getValidator().getErrorsMap().get(element);

		List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();
		// Each drop handler is bound to the same property as its descriptor, so a value dropped on
		// a row targets that row's property.
		MappingDropHandler dropHandler = new ValueDropHandler(MappingProperty.INCLUDE, this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.INCLUDE, "Include"), errors,
				dropHandler));
		dropHandler = new ValueDropHandler(MappingProperty.EXCLUDE, this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.EXCLUDE, "Exclude"), errors,
				dropHandler));
		dropHandler = new ValueDropHandler(MappingProperty.WRITE_NULL_ELEMENT, this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.WRITE_NULL_ELEMENT, "Write null element"), errors,
				dropHandler));
		dropHandler = new ValueDropHandler(MappingProperty.OMIT_NULL_ELEMENT, this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.OMIT_NULL_ELEMENT, "Omit null element"), errors,
				dropHandler));

		// Descriptors are returned in the order they were added: include, exclude, write null
		// element, omit null element.
		return descriptors;
	}

}
