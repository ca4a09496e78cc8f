/*
 * Drag tracker that turns off snapping for note moves while a modifier key is held: the Command
 * key on Mac OS and Alt elsewhere. Both the command built during the drag and the one finally
 * executed pass through applyKeyModifier. That method disables snapping on note constraint
 * commands and leaves other commands untouched.
 */
package com.tordarel.gui.graph;

import com.tordarel.gui.commands.SetNoteConstraintCommand;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.SWT;

/**
 * Custom drag edit part tracker. Separates specific OS differences and applies
 * them before executing command.
 * 
 * @see org.eclipse.gef.tools.DragEditPartsTracker
 */
public class ModifierDragTracker extends DragEditPartsTracker {

	/**
	 * Creates drag edit parts tracker with given source edit part.
	 * 
	 * @param sourceEditPart
	 */
	public ModifierDragTracker(EditPart sourceEditPart) {
		super(sourceEditPart);
	}

	private boolean isMacOs() {
		// Any os.name containing "mac" in any case, such as "Mac OS X", counts as Mac.
		String os = System.getProperty("os.name").toLowerCase();
		if (os == null) {
			return false;
		}
		return (os.indexOf("mac") >= 0);
	}

	@Override
	protected void executeCommand(Command command) {
		if (isMacOs()) {
			if (isModKeyDown()) {
				applyKeyModifier(command);
			}
		} else {
			if (isAltDown()) {
				applyKeyModifier(command);
			}
		}
		super.executeCommand(command);
	}
	
	@Override
	protected Command getCommand() {
		Command command = super.getCommand();
		
		if (isMacOs()) {
			if (isModKeyDown()) {
				applyKeyModifier(command);
			}
		} else {
			if (isAltDown()) {
				applyKeyModifier(command);
			}
		}	
		return command;
	}
	
	/**
	 * Takes Object because compound children come back untyped; the recursion reaches note
	 * commands nested at any depth of compound commands.
	 */
	private void applyKeyModifier(Object command) {
		if (command instanceof SetNoteConstraintCommand) {
			SetNoteConstraintCommand c = (SetNoteConstraintCommand) command;
			c.setSnapEnabled(false);
		} else if (command instanceof CompoundCommand) {
			CompoundCommand compundCommand = (CompoundCommand) command;
			for (Object cmd : compundCommand.getChildren()) {
				applyKeyModifier(cmd);
			}
		}
	}

	public boolean isModKeyDown() {
		return getCurrentInput().isModKeyDown(SWT.COMMAND);
	}

	public boolean isAltDown() {
		return getCurrentInput().isAltKeyDown();
	}
}
