/*
 * Builds the property sheet rows for one mapping object node, wrapping each descriptor with the
 * validator's errors so problems show beside the property. Templates get only a name row. Other
 * nodes get a name row, a value row when simple, and two null-attribute rows. A write-null-element
 * row follows, plus hide and partition rows depending on the node's relation and existing
 * settings. Drop handlers for dragged values are attached to the value and null-attribute rows.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.util.MappingError;

/**
 * Property source for {@link ObjectNode} elements of the mapping.
 */
public class ObjectNodePropertySource extends MappingPropertySource<ObjectNode> {

    public ObjectNodePropertySource(ObjectNode element, CommandStack commandStack, ModelListener listener, MappingContext mappingCrate) {
        super(element, commandStack, listener, mappingCrate);
    }

    @Override
    protected List<IPropertyDescriptor> getNodeDescriptors() {
        // Map.get gives null when the validator recorded nothing for this node, so every
        // descriptor below may receive null errors.
        Map<MappingProperty, SortedSet<MappingError>> errors = owner.getValidator().getErrorsMap().get(element);
        List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();
        
        // Returning early means a template exposes no value, null-handling, hide or partition
        // rows.
        if (element.isTemplate()) {
            descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.NAME, "Template name"), errors));
            return descriptors;
        } else {
        	descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.NAME, "Element name"), errors));
        }
        
        if (element.isSimple()) {
        	Map<MappingProperty, SortedSet<MappingError>> valueErrors = null;
        	// Value errors are looked up on the node's first child, not on the node itself; with
        	// no children valueErrors stays null.
        	if (!element.getChildren().isEmpty()) {
        		valueErrors = owner.getValidator().getErrorsMap().get(element.getChildren().get(0));
        	}
        	MappingDropHandler dropHandler = new ValueDropHandler(MappingProperty.VALUE, this, owner);
        	descriptors.add(new ErrorPropertyDescriptor(new MappingIntegerProperty(MappingProperty.VALUE, "Value"), valueErrors, dropHandler));
        }
        
        MappingDropHandler dropHandler = new ValueDropHandler(MappingProperty.WRITE_NULL_ATTRIBUTE, this, owner);
        descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.WRITE_NULL_ATTRIBUTE, "Write null attribute"),
        		errors, dropHandler));
        
        dropHandler = new ValueDropHandler(MappingProperty.OMIT_NULL_ATTRIBUTE, this, owner);
        descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.OMIT_NULL_ATTRIBUTE, "Omit null attribute"),
        		errors, dropHandler));
        
        // Hide is offered for nodes bound to a relation, and stays visible for nodes that already
        // carry a hide setting.
        if (element.getRelation() != null || element.getProperty(MappingProperty.HIDE) != null) {
        	descriptors.add(new ErrorPropertyDescriptor(new IntegerProperty(MappingProperty.HIDE, "Hide"), errors));
        }
        
        descriptors.add(new ErrorPropertyDescriptor(new IntegerProperty(MappingProperty.WRITE_NULL_ELEMENT, "Write null element"), errors));
        
        // Because && binds tighter than ||, partition appears when it is already set, or when the
        // node has a relation and no recurring parent; for example, a nested node with a recurring
        // parent still shows partition if one is set.
        if (element.getProperty(MappingProperty.PARTITION) != null || element.getRecurringParent() == null && element.getRelation() != null) {
        	descriptors.add(new ErrorPropertyDescriptor(new IntegerProperty(MappingProperty.PARTITION, "Partition"), errors));
        }
        
        return descriptors;
    }

}
