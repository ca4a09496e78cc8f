/*
 * Drag tracker for edit parts that keeps auto-expose scrolling updated while a drag is in progress
 * and turns hover handling off. It shows an add cursor when the drop target is a connector edit
 * part and the current command can run.
 */
package com.tordarel.gui.graph;

import com.tordarel.gui.graph.edit.ConnectorEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.graphics.Cursor;

public class ComponentDragTracker extends DragEditPartsTracker {
	public ComponentDragTracker(EditPart sourceEditPart) {
		super(sourceEditPart);
	}

	@Override
	protected boolean handleDragInProgress() {
		updateAutoexposeHelper();
		return super.handleDragInProgress();
	}

	@Override
	protected boolean handleHover() {
		// Returning true reports the hover as handled, so the superclass's hover behaviour never
		// runs.
		return true;
	}

	@Override
	protected Cursor calculateCursor() {
		if (isInState(STATE_TERMINAL) )
			return null;

		Command command = getCurrentCommand();
		// The add cursor needs all three conditions: a non-null command, canExecute true, and a
		// ConnectorEditPart target. Otherwise the superclass chooses the cursor.
		if ( command != null && command.canExecute() && getTargetEditPart() instanceof ConnectorEditPart )
			return SharedCursors.CURSOR_TREE_ADD;
		return super.calculateCursor();
	}
}
