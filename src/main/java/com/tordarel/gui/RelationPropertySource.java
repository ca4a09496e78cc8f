/*
 * Property source for a Relation in the mapping tree that builds four descriptors: input port,
 * key, parent key and filter. Key fields come from the input metadata of the port tagged on the
 * relation's parent, and parent key fields come from the port tagged on that parent's recurring
 * parent. Each descriptor carries this relation's validation errors. The first three also accept
 * drops.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Relation;
import org.aldetec.component.tree.writer.util.MappingError;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.metadata.DataRecordMetadata;

public class RelationPropertySource extends MappingPropertySource<Relation> {

	public RelationPropertySource(Relation element, CommandStack commandStack, ModelListener modelListener, MappingContext mappingContext) {
		super(element, commandStack, modelListener, mappingContext);
	}

	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		// The tagger links a node to an input port. A missing tag or a null port index leaves
		// keyMetadata null, so the key descriptor gets no field metadata.
		MappingTagger.Tag tag = owner.getTagger().getTag(element.getParent());
		DataRecordMetadata keyMetadata = null;
		DataRecordMetadata parentKeyMetadata = null;
		
		if (tag != null && tag.getPortIndex() != null) {
			keyMetadata = owner.getInputMetadata().get(tag.getPortIndex());
		}

		// The same lookup one level up: the recurring parent's port supplies the fields for the
		// parent key.
		tag = owner.getTagger().getTag(element.getParent().getRecurringParent());
		if (tag != null && tag.getPortIndex() != null) {
			parentKeyMetadata = owner.getInputMetadata().get(tag.getPortIndex());
		}		
		
		// The raw cast narrows the validator's per-element entry to a map from property to sorted
		// error set. It is null if the map has no entry for this relation.
		Map<MappingProperty, SortedSet<MappingError>> errors = (Map) owner.getValidator().getErrorsMap().get(element);
		List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();
		
		// A drop on the input port is handled as a port, while drops on key and parent key go
		// through FieldNameListConverter.
		MappingDropHandler dropHandler = new PortDropHandler(MappingProperty.INPUT_PORT, this);
		descriptors.add(new ErrorPropertyDescriptor(new PortMappingProperty(MappingProperty.INPUT_PORT, "Input port", owner.getInputMetadata()), errors, dropHandler));
		
		dropHandler = new FieldNameListConverter(MappingProperty.KEY, this);
		descriptors.add(new ErrorPropertyDescriptor(new MetadataMappingProperty(MappingProperty.KEY, "Key", keyMetadata), errors, dropHandler));

		dropHandler = new FieldNameListConverter(MappingProperty.PARENT_KEY, this);
		descriptors.add(new ErrorPropertyDescriptor(new MetadataMappingProperty(MappingProperty.PARENT_KEY, "Parent key", parentKeyMetadata), errors, dropHandler));
		
		// The filter descriptor is built without a drop handler, so it only shows errors and
		// edits.
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.FILTER, "Filter"), errors));
		return descriptors;
	}

}
