/*
 * Command stack that unpacks a GraphCompoundCommand and executes each Command child on its own, so
 * each child becomes a separate entry on the stack. Children that are not Commands are skipped.
 */
package com.tordarel.gui.commands;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

public class CompoundCommandStack extends CommandStack {

	@Override
	public void execute(Command command) {
		if (command instanceof GraphCompoundCommand) {
			GraphCompoundCommand compound = (GraphCompoundCommand) command;
			List commands = compound.getCommands();
			for (Object singleCommand : commands) {
				if (singleCommand instanceof Command) {
					super.execute((Command) singleCommand);
				}
			}
		} else {
			super.execute(command);
		}
	}
}
