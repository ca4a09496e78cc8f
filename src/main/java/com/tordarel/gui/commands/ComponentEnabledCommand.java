/*
 * Command that sets one enabled state on a batch of components and, on undo, gives each component
 * back its own earlier state. Execute records every component's current state by index before
 * applying the new one, and redo reapplies the same new state without recording anything.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExEnabledEnum;

import org.eclipse.gef.commands.Command;
import org.aldetec.enums.EnabledEnum;

public class ComponentEnabledCommand extends Command {

    private final ETLComponent[] components;
    private final ExEnabledEnum[] previousStates;
    private final ExEnabledEnum newState;
    
    public ComponentEnabledCommand(ETLComponent[] components, boolean newEnabled) {
        this.components = components;
        this.newState = newEnabled ? new ExEnabledEnum(EnabledEnum.ENABLED) : new ExEnabledEnum(EnabledEnum.DISABLED); 
        // Indexed in parallel with the components array, so that array must keep its length and
        // order between execute and undo.
        this.previousStates = new ExEnabledEnum[components.length];
    }

    public ComponentEnabledCommand(ETLComponent[] components, ExEnabledEnum newEnabled) {
        this.components = components;
        this.newState = newEnabled;
        this.previousStates = new ExEnabledEnum[components.length];
    }
    
    @Override
    public void execute() {
        for(int i = 0; i < components.length; ++i) {
        	// The capture has to happen before redo; otherwise the new state would be saved as the
        	// old one.
        	previousStates[i] = components[i].getEnabled();
        }
        redo();
    }
    
    @Override
    public void redo() {
        for(int i = 0; i < components.length; ++i) {
        	components[i].setEnabled(newState);
        }
    }
    
    @Override
    public void undo() {
        for(int i = 0; i < components.length; ++i) {
        	components[i].setEnabled(previousStates[i]);
        }
    }

}
