package com.tordarel.gui.commands;

import com.tordarel.gui.model.Guide;
import com.tordarel.gui.model.Ruler;

import org.eclipse.gef.commands.Command;

/**
 * Adds a guide at the position to a ruler; a guide runs across its ruler.
 */
public class CreateGuideCommand extends Command {

	private final Ruler ruler;
	private final Guide guide;

	public CreateGuideCommand(Ruler ruler, int position) {
		super("Create guide");
		this.ruler = ruler;
		// The guide gets the opposite of the ruler's orientation.
		this.guide = new Guide(!ruler.isHorizontal());
		// The guide is built once, so redo adds back the same object.
		guide.setPosition(position);
	}

	@Override
	public void execute() {
		ruler.addGuide(guide);
	}

	@Override
	public void undo() {
		ruler.removeGuide(guide);
	}
}
