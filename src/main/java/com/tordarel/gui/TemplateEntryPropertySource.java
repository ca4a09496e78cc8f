/*
 * Builds the property sheet entry for a template entry: a single choice of template name from the
 * mapping's templates, wrapped with the validator's errors for this element.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.TemplateEntry;
import org.aldetec.component.tree.writer.util.MappingError;

public class TemplateEntryPropertySource extends MappingPropertySource<TemplateEntry> {

	public TemplateEntryPropertySource(TemplateEntry element, CommandStack commandStack, ModelListener listener, MappingContext mappingContext) {
		super(element, commandStack, listener, mappingContext);
	}

	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		Set<String> templates = owner.getMapping().getTemplates().keySet();
		// Choices follow the iteration order of the templates map's key set.
		MappingPropertyDescriptor attribute = new ChoiceDescriptor(MappingProperty.NAME, "Template name", templates.toArray(new String[templates.size()])); //$NON-NLS-1$
		// Map.get returns null when the validator holds no entry for this element.
		Map<MappingProperty, SortedSet<MappingError>> errors = owner.getValidator().getErrorsMap().get(element);
		List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();
		descriptors.add(new ErrorPropertyDescriptor(attribute, errors));
		return descriptors;
	}
	
}
