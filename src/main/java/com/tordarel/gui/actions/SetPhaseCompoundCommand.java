package com.tordarel.gui.actions;

import java.util.List;

import com.tordarel.gui.commands.ComponentPhaseCommand;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * This class reprezees a command that stores a set of SetPhaseCommands.
 * The class is responsible for a proper adding of all SetPhaseCommands.
 * 
 */
class SetPhaseCompoundCommand extends CompoundCommand {

	public SetPhaseCompoundCommand() {
		super();
	}

	public SetPhaseCompoundCommand(String label) {
		super(label);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.commands.CompoundCommand#add(org.eclipse.gef.commands.Command)
	 */
	@Override
	public void add(Command command) {
		// Any command other than a ComponentPhaseCommand is rejected, so every element of
		// getCommands() can be cast below without a check.
		if (!(command instanceof ComponentPhaseCommand)) {
			throw new IllegalArgumentException("SetPhaseCompoundCommand can contain only SetPHaseCommand commands.");
		}
		
		ComponentPhaseCommand newCommand = (ComponentPhaseCommand) command;
		List commands = getCommands();
		for (Object object : commands) {
			ComponentPhaseCommand spCommand = (ComponentPhaseCommand) object;
			// When a queued command for the same component has a strictly greater new phase, the
			// new command is dropped. On equal phases both are kept, so duplicates of one phase
			// are allowed.
			if (spCommand.getComponent().equals(newCommand.getComponent())) { //a command for the same component exists
				if (spCommand.getNewPhase().compareTo(newCommand.getNewPhase()) > 0) {
					//the existing phase number is greater than the new phase number
					//so just ignore the new command
					return;
				}
			}
		}
		
		//nothing hit, call parent logic
		super.add(command);
	}
	
}
