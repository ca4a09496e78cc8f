/*
 * Shifts a guide by a fixed delta and moves every component attached to it by the same amount
 * along the guide's axis; undo applies the negated delta to the guide and to its current parts.
 * Example: with delta 10 and a horizontal guide, a part at (40, 30) goes to (40, 40).
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Guide;

import java.util.Iterator;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

/**
 * Command to move one guide.
 * 
 */

public class MoveGuideCommand extends Command {
	private static final TextResource TITLE = GraphEditor.getResources().createText(
			"MoveGuideCommand.Title", "Move guide");
	
	private final int positionDelta;
	private final Guide guide;

	public MoveGuideCommand(Guide g, int positionDelta) {
		super(TITLE.toString());
		this.guide = g;
		this.positionDelta = positionDelta;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
	public void execute() {
		guide.setPosition(guide.getPosition() + positionDelta);
		for (Iterator iter = guide.getParts().iterator(); iter.hasNext();) {
			ETLComponent part = (ETLComponent) iter.next();
			// The copy is edited and then handed to setLocation, so the point returned by
			// getLocation is not changed in place.
			Point location = part.getLocation().getCopy();
			// A horizontal guide fixes y, so its parts move vertically; a vertical guide moves
			// them along x.
			if (guide.isHorizontal())
				location.y += positionDelta;
			else
				location.x += positionDelta;
			part.setLocation(location);
		}
	}

	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public void undo() {
		guide.setPosition(guide.getPosition() - positionDelta);
		for (Iterator iter = guide.getParts().iterator(); iter.hasNext();) {
			ETLComponent part = (ETLComponent) iter.next();
			Point location = part.getLocation().getCopy();
			if (guide.isHorizontal())
				location.y -= positionDelta;
			else
				location.x -= positionDelta;
			part.setLocation(location);
		}
	}
}
