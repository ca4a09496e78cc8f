package com.tordarel.gui.commands;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Guide;
import com.tordarel.gui.model.Ruler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Removes a guide from its ruler; the components attached to it are detached and, on undo,
 * attached again with their alignments.
 */
public class DeleteGuideCommand extends Command {

	private final Guide guide;
	private final Ruler ruler;
	private Map<ETLComponent, Integer> parts;

	public DeleteGuideCommand(Guide guide, Ruler ruler) {
		super("Delete guide");
		this.guide = guide;
		this.ruler = ruler;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute() {
		// Iterating over a copy, because removePart changes the guide's own map. The copy also
		// keeps each part's alignment for undo.
		parts = new HashMap<ETLComponent, Integer>(guide.getPartAlignments());
		for (ETLComponent part : parts.keySet()) {
			guide.removePart(part);
		}
		ruler.removeGuide(guide);
	}

	@Override
	public void undo() {
		// The guide goes back on the ruler before its parts are attached again.
		ruler.addGuide(guide);
		for (Map.Entry<ETLComponent, Integer> e : parts.entrySet()) {
			guide.addPart(e.getKey(), e.getValue());
		}
	}
}
