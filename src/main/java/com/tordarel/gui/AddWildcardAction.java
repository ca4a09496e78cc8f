/*
 * Inserts a wildcard node into the container resolved from the current selection, next to the
 * target sibling. If the mapping tagger finds a port index for the relevant context, the new
 * wildcard's include pattern is preset to every field of that port. The insert runs as a command
 * on the shared command stack, and the model listener is notified afterwards.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.WildcardNode;
import org.aldetec.component.tree.writer.util.MappingTagger;

public class AddWildcardAction extends SelectionAction2 {

	/**
	 * Supplies the tag whose port index seeds the include pattern.
	 */
	private MappingTagger tagger;
	
	public AddWildcardAction(final ModelListener listener, final ISelectionProvider selectionProvider,
			final MappingTagger tagger, final CommandStack commandStack, final DropPosition targetPosition) {
		super(listener, selectionProvider, commandStack, targetPosition);
		this.tagger = tagger;
	}

	@Override
	public void run() {
		AbstractNode selection = getSelectedNode();
		ContainerNode parent = getTargetContainer(selection);

		WildcardNode toAdd = new WildcardNode(null);
		InsertNodeCommand addAggregateCommand = new InsertNodeCommand(parent, toAdd,
				getTargetSibling(selection), isNotBefore());
		MappingTagger.Tag tag;
		
		// A container with its own relation is its own context; otherwise the tag comes from its
		// recurring parent.
		if (parent.getRelation() != null) {
			tag = tagger.getTag(parent);
		} else {
			tag = tagger.getTag(parent.getRecurringParent());
		}

		if (tag != null && tag.getPortIndex() != null) {
			// For port index 0 the include pattern becomes "$0.*".
			toAdd.setProperty(MappingProperty.INCLUDE, "$" + tag.getPortIndex() + ".*");
		}

		this.commandStack.execute(addAggregateCommand);
		listener.onChange();
	}
	
}
