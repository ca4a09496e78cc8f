package com.tordarel.gui.commands;

import com.tordarel.gui.model.ElementBase;

import org.eclipse.gef.commands.Command;

/**
 * Command that can be used to change a property of one or more elements. The original property values are
 * saved on execution so the command can be undone.
 * 
 */

public class PropertyChangeCommand extends Command {
	private final String propertyName;
	private final Object newValue;
	private final Object oldValues[];
	private final ElementBase elements[];

	/**
	 * The oldValues array is sized from elements here; the element array must not change length
	 * after construction.
	 */
	public PropertyChangeCommand(ElementBase elements[], String propertyName, Object newValue) {
		this.propertyName = propertyName;
		this.elements = elements;
		this.newValue = newValue;
		oldValues = new Object[elements.length];
	}

	@Override
	public void execute() {
		// Old values are read once per element, so undo can restore differing values even though
		// all elements get the same new one.
		for(int i = 0; i < elements.length; i++)
			oldValues[i] = elements[i].getPropertyValue(propertyName);
		redo();
	}

	@Override
	public void redo() {
		for (final ElementBase element : elements)
			element.setPropertyValue(propertyName, newValue);
	}
	
	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public void undo() {
		for(int i = 0; i < this.elements.length; i++)
			elements[i].setPropertyValue(propertyName, oldValues[i]);
	}

}
