/*
 * Supplies property-sheet descriptors for a CDataSection mapping element, which exposes a single
 * "Value" property. That descriptor is wrapped so validator errors recorded for this element
 * appear with it, and values dropped onto it go through a ValueDropHandler.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.CDataSection;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.util.MappingError;

public class CDataSectionPropertyProvider extends MappingPropertySource<CDataSection> {

	public CDataSectionPropertyProvider(CDataSection element, CommandStack commandStack,
			ModelListener modelListener, MappingContext crate) {
		super(element, commandStack, modelListener, crate);
	}

	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		// Errors for this element keyed by property; Map.get yields null when the validator map
		// holds no entry for the element.
		Map<MappingProperty, SortedSet<MappingError>> errors = owner.getValidator().getErrorsMap().get(element);
		List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();
		
		final MappingDropHandler dropHandler = new ValueDropHandler(MappingProperty.VALUE, this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.VALUE, "Value"), errors, dropHandler));
		
		return descriptors;
	}

}
