/*
 * Sets one debug value on several connectors as an undoable command, keeping each connector's
 * previous value by array position.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.primitive.ExBoolean;

import org.eclipse.gef.commands.Command;

/**
 * Command to set debug property on connection.
 */
public class SetConnectionDebugCommand extends Command {
    
	private final ExBoolean[] oldDebugValues;
    private final ExBoolean newDebug;
    private final Connector[] connectors;
    
    /**
     * Constructor.
     * @param connectors
     * @param newDebug
     */
    public SetConnectionDebugCommand(Connector[] connectors, ExBoolean newDebug) {
        this.connectors = connectors;
        // Sized to match connectors; slot i holds the value connectors[i] had before execute.
        this.oldDebugValues = new ExBoolean[connectors.length];
        this.newDebug = newDebug;
    }
    
    @Override
    public void execute() {
    	// Old values are captured only here, so redo just reapplies the new value and undo
    	// restores them index by index.
    	for (int i = 0; i < connectors.length; i++) {
    		oldDebugValues[i] = connectors[i].getDebug();
    	}
        redo();
    }
    
    public void redo() {
    	for (int i = 0; i < connectors.length; i++) {
    		connectors[i].setDebug(newDebug);
    	}
    }
    
    @Override
    public void undo() {
    	for (int i = 0; i < connectors.length; i++) {
    		connectors[i].setDebug(oldDebugValues[i]);
    	}
    }
    
}
