/*
 * Adapts a tree node to the Eclipse properties view. Reads return the node's value directly. Edits
 * run as a MappingPropertyCommand on the shared command stack, and then the listener is told.
 * Subclasses supply descriptors for their own node type, and this class adds the Path and
 * Description entries after them.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;

public abstract class MappingPropertySource<E extends AbstractNode> implements IPropertySource {
	
	protected E element;
	
	protected CommandStack commandStack;
	
	protected ModelListener listener;
	
	protected MappingContext owner;

	public MappingPropertySource(E element, CommandStack commandStack,
			ModelListener listener, MappingContext owner) {
		this.element = element;
		this.commandStack = commandStack;
		this.listener = listener;
		this.owner = owner;
	}

	@Override
	public Object getPropertyValue(Object id) {
		// Ids that are not a MappingProperty get null instead of a cast failure.
		if (id instanceof MappingProperty) {
			return element.getProperty((MappingProperty) id);
		} else {
			return null;
		}
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		String existingValue = element.getProperty((MappingProperty) id);
		// An equal value returns early, so no command is added to the undo stack and the listener
		// is not called. An ExString never equals the stored String, so it always goes on.
		if (existingValue != null && existingValue.equals(value)) {
			return;
		}
		// Plain strings and ExString wrappers both become a String for the command. Values of any
		// other type execute no command.
		if (value instanceof String) {
			commandStack.execute(new MappingPropertyCommand(element, (MappingProperty) id, (String) value));
		} else if (value instanceof ExString) {
			commandStack.execute(new MappingPropertyCommand(element, (MappingProperty) id, ((ExString) value).getValue()));
		}
		// This runs after execute has applied the command, so listeners see the updated node.
		listener.onChange();
	}
	
	@Override
	public Object getEditableValue() {
		return null;
	}

	public E getElement() {
		return element;
	}

	@Override
	public boolean isPropertySet(Object id) {
		return false;
	}

	@Override
	public void resetPropertyValue(Object id) {
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();
		descriptors.addAll(getNodeDescriptors());
		// Path and Description follow the subclass entries in the array, so every node type shows
		// them.
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.PATH, "Path"), null, false));
		descriptors.add(new ErrorPropertyDescriptor(new MappingPropertyDescriptor(MappingProperty.DESCRIPTION, "Description"), null, false));
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}
	
	/**
	 * Must not return null, because addAll would throw a NullPointerException.
	 */
	protected abstract List<IPropertyDescriptor> getNodeDescriptors();
}
