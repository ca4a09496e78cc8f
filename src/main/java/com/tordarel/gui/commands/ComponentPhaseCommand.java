/*
 * Undoable GEF command that changes an ETLComponent's phase, reading the old phase in the
 * constructor so undo can restore it.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExInteger;

import org.eclipse.gef.commands.Command;

public class ComponentPhaseCommand extends Command{
	
	private final ETLComponent component;
	private final ExInteger oldPhase;
	private final ExInteger newPhase;
	
	public ComponentPhaseCommand(ETLComponent component, ExInteger newPhase){
		super();
		this.component=component;
		this.newPhase=newPhase;
		// The old phase is read at construction, so the command must be built before anything else
		// changes the phase.
		oldPhase=component.getPhase();
	}

	public void execute() {
		redo();
	}

	public void redo() {
		component.setPhase(newPhase);
	}

	public void undo() {
		component.setPhase(oldPhase);
	}
	
	public ETLComponent getComponent() {
		return component;
	}

	public ExInteger getOldPhase() {
		return oldPhase;
	}

	public ExInteger getNewPhase() {
		return newPhase;
	}

}
