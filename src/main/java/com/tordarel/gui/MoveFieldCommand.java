/*
 * Moves a field within its parent list as an undoable GEF command; execute records the field's
 * current index so undo can put it back there.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;

import java.util.List;

import org.eclipse.gef.commands.Command;

public class MoveFieldCommand extends Command {
	private int index;
	private int oldIndex;
	private FieldMetadata field;
	
	public MoveFieldCommand(int index, FieldMetadata field) {
		this.index = index;
		this.field = field;
	}
		
	@Override
	public void execute() {
		oldIndex = field.getParentList().indexOf(field);
		moveTo(index);
	}
	
	@Override
	public void undo() {
		moveTo(oldIndex);
	}
	
	private void moveTo(int index) {
		List<FieldMetadata> parentList = field.getParentList();
		parentList.remove(field);
		// The index counts positions after the field's removal.
		parentList.add(index, field);
	}
}
