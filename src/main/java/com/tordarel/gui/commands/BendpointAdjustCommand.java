package com.tordarel.gui.commands;

import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.draw2d.AbsoluteBendpoint;

/**
 * A bendpoint move that also aligns both neighbouring bendpoints with the new position.
 */
public class BendpointAdjustCommand extends MoveBendpointCommand {
	
	private AbsoluteBendpoint previousCopy = null;
	private AbsoluteBendpoint nextCopy = null;
	
	private void saveBendpoints(AbsoluteBendpoint prev, AbsoluteBendpoint next) {
		previousCopy = new AbsoluteBendpoint(prev.getLocation());
		nextCopy = new AbsoluteBendpoint(next.getLocation());
	}
	
	/*
	 * When the moved bendpoint lies between a previous and a next bendpoint,
	 * both neighbours are aligned to the new location before the move itself
	 * is executed.
	 */
	@Override
	public void execute() {
		// Alignment happens only when both a previous and a next bendpoint exist. Index 0 has no
		// previous one, and an index equal to the count has no next one.
		if (getIndex() != 0 && getIndex() != getConnection().getBendpointsCount()) {
			// Copies are taken before the neighbours are mutated, because undo restores from them.
			saveBendpoints((AbsoluteBendpoint)getConnection().getBendpoints(getIndex() - 1), (AbsoluteBendpoint)getConnection().getBendpoints(getIndex()));
			AbsoluteBendpoint prev = (AbsoluteBendpoint)getConnection().getBendpoints(getIndex() - 1);
			AbsoluteBendpoint next = (AbsoluteBendpoint)getConnection().getBendpoints(getIndex());
			// Neighbours on the same y form a horizontal segment and follow the new y. Otherwise
			// they follow the new x.
			if (prev.y == next.y) {
				prev.setLocation(prev.x, getLocation().y);
				next.setLocation(next.x, getLocation().y);
			} else {
				prev.setLocation(getLocation().x, prev.y);
				next.setLocation(getLocation().x, next.y);
			}
			GraphEditor.findGraphEditorAndRedraw();
			super.execute();
		} else {
			super.execute();
		}
	}

	@Override
	public void undo() {
		super.undo();
		// At the edge indexes the copies stay null, so nothing is written back there.
		if (previousCopy != null && nextCopy != null) {
			getConnection().setBendpoint(getIndex() - 1, previousCopy);
			getConnection().setBendpoint(getIndex(), nextCopy);
		}
	}
	
}
