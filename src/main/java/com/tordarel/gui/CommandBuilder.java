package com.tordarel.gui;

import org.eclipse.gef.commands.CompoundCommand;

/**
 * Applies values of type T, optionally recording the change in a compound command.
 *
 * @param <T> the type of the applied value
 */
public interface CommandBuilder<T> {
    /**
     * Applies the value directly, with no command recorded.
     */
    public T apply(T newValue) throws GuiException;
    
	/**
	 * Records the change from oldValue to newValue in the given compound command.
	 */
	public T applyWithCommand(T oldValue, T newValue, CompoundCommand command) throws GuiException;
}
