package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.Comment;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.util.MappingError;

/**
 * A property source for comment node.
 *
 * <p>
 * There are two properties: <b>Write to output</b> and <b>Comment</b> which holds the comment text.
 *
 */
public class CommentPropertySource extends MappingPropertySource<Comment> {

	/**
	 * Constructor.
	 *
	 * @param element edited comment node
	 * @param commandStack command stack
	 * @param changeListener change listener
	 * @param mappingCrate mapping context
	 */
	public CommentPropertySource(Comment element,  CommandStack commandStack, ModelListener changeListener, MappingContext mappingCrate) {
		super(element, commandStack, changeListener, mappingCrate);
	}

	@Override
	protected List<IPropertyDescriptor> getNodeDescriptors() {
		// One error map serves both descriptors so each can flag its own property. The map may be
		// null when the node has no errors.
		Map<MappingProperty, SortedSet<MappingError>> errors = owner.getValidator().getErrorsMap().get(element);

		List<IPropertyDescriptor> descriptors = new LinkedList<IPropertyDescriptor>();

		// WRITE is edited as a boolean, as the label provider reads it.
		descriptors.add(new ErrorPropertyDescriptor(new IntegerProperty(MappingProperty.WRITE, "Write to output"), errors));

		// Fields dropped onto the comment are inserted as text into its VALUE property.
		MappingDropHandler dropHandler = new ValueDropHandler(MappingProperty.VALUE, this, owner);
		descriptors.add(new ErrorPropertyDescriptor(new MappingIntegerProperty(MappingProperty.VALUE, "Comment"), errors, dropHandler));

		return descriptors;
	}

}
