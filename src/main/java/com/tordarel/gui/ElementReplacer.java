/*
 * Base for type-specific replacers that swap one graph element for another by queuing commands
 * into a caller-supplied CompoundCommand; handles() uses the stored Class to test whether an
 * element belongs to this replacer.
 */
package com.tordarel.gui;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.model.ElementBase;

import org.eclipse.gef.commands.CompoundCommand;

public abstract class ElementReplacer<T extends ElementBase> implements CommandBuilder<T> {

	private Class<T> type;
	
	public ElementReplacer(Class<T> type) {
		this.type = type;
	}
	
	/** @return true if the element is of the type this replacer stores */
	public boolean handles(Object element) {
		return type.isInstance(element);
	}

	public abstract T applyWithCommand(T originalValue, T newValue, CompoundCommand command) throws GuiException;
	
	protected T replaceElement(T object, T originalValue, CompoundCommand command) throws GuiException {
        AddElementCommand addCmd = new AddElementCommand(object,object.getGraph());
        addCmd.setElement(object);
        addCmd.setGraph(originalValue.getGraph());
        // The replacement takes the original's id, and the add command targets the original's
        // graph.
        object.setId(originalValue.getId());
        DeleteElementCommand delCmd = new DeleteElementCommand();
        delCmd.setElement(originalValue);
        // The delete is queued before the add, so the original is removed before its same-id
        // replacement is added.
        command.add(delCmd);
        command.add(addCmd);
        return object;
	}
	
}
