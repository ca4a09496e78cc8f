/*
 * Adds a WildcardAttribute to the object node that the selection resolves to. Its include property
 * is pre-filled from the mapping tagger's port index. This is done before
 * AddWildcardAttributeCommand executes, so the property is already set on the attribute that the
 * command adds.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;
import org.aldetec.component.tree.writer.util.MappingTagger;

public class InsertWildcardAction extends SelectionAction2 {

	private MappingTagger tagger;
	
	public InsertWildcardAction(ModelListener listener, ISelectionProvider selectionProvider, MappingTagger tagger, CommandStack commandStack, DropPosition targetPosition) {
		super(listener, selectionProvider, commandStack, targetPosition);
		
		this.tagger = tagger;
	}

	@Override
	public void run() {
		AbstractNode selection = getSelectedNode();

		// Assumes the target container is an ObjectNode; any other node type throws
		// ClassCastException here.
		ObjectNode parent = (ObjectNode) getTargetContainer(selection);
		WildcardAttribute toAdd = new WildcardAttribute(null);
		AddWildcardAttributeCommand addAggregateCommand = new AddWildcardAttributeCommand(parent, toAdd);
		
		MappingTagger.Tag tag;
		
		// A node without its own relation takes the tag of its recurring parent instead.
		if (parent.getRelation() != null) {
			tag = tagger.getTag(parent);
		} else {
			tag = tagger.getTag(parent.getRecurringParent());
		}
		
		if (tag != null && tag.getPortIndex() != null) {
			// With port index 0 the include pattern becomes "$0.*"; with no tag or no port index
			// the property stays unset.
			toAdd.setProperty(MappingProperty.INCLUDE, "$" + tag.getPortIndex() + ".*");
		}
		
		commandStack.execute(addAggregateCommand);
		listener.onChange();
	}

		
}
