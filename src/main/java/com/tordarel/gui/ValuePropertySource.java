/*
 * Property source for a mapping Value node that exposes a single "Value" property. The property is
 * wrapped so that it shows the validation errors recorded for this node and accepts drops through
 * a value drop handler.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Value;
import org.aldetec.component.tree.writer.util.MappingError;

public class ValuePropertySource extends MappingPropertySource<Value> {

	public ValuePropertySource(Value el, CommandStack cmdStack,
			ModelListener listener, MappingContext mappingCrate) {
		super(el, cmdStack, listener, mappingCrate);
	}

	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		// Holds the errors for this element, keyed by property; it is null when the validator's
		// map has no entry for the element, and it is passed to the descriptor as is.
		Map<MappingProperty,SortedSet<MappingError>> errors=(Map) owner.getValidator().getErrorsMap().get(element);

		List<IPropertyDescriptor> inline=new LinkedList<IPropertyDescriptor>();
		MappingDropHandler valueDropHandler=new ValueDropHandler(MappingProperty.VALUE, this, owner);
		ErrorPropertyDescriptor editor=new ErrorPropertyDescriptor(new MappingIntegerProperty(MappingProperty.VALUE,"Value"),
					errors,valueDropHandler);
		inline.add(editor);
		return inline;
	}

}
