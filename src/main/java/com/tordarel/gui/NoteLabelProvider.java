/*
 * Supplies the icon, short label and tooltip for a Note. One icon is loaded when the class
 * initialises and shared by every instance, while the text combines the note's title, cut to a
 * length limit, with the note's id. setNote must be called before getLabel or getTooltip, because
 * both read the note without a null check.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

public class NoteLabelProvider implements LabelledImage {
	
	private static final TextResource iconResource = GraphEditor.getResources().createText("Notes.Icon","icons/note16.png");

	private static final Image icon = IconRegistry.getImage(iconResource.toString());
	
	private static final int MAX_LABEL_LENGTH = 10;
	private static final int MAX_TOOLTIP_LENGTH = 30;
	
	private Note note;

	/**
	 * @return the note
	 */
	public Note getNote() {
		return note;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(Note note) {
		this.note = note;
	}
	
	public Image getImage() {
		return icon;
	}
	
	public String getLabel() {
		String noteTitle;
		ExString title = note.getTitle();
		if (title == null) {
			noteTitle = "";
		} else {
			noteTitle = title.getValue() == null ? "" : title.getValue();
		}
		
		// The label keeps at most 10 title characters, so "Meeting agenda" (14) becomes "Meeting
		// ag..." before the id suffix, while a title of exactly 10 characters is kept whole with
		// no ellipsis.
		int labelLength = noteTitle.length() < MAX_LABEL_LENGTH ? noteTitle.length() : MAX_LABEL_LENGTH;
		String ret = noteTitle.substring(0, labelLength);
		if (labelLength < noteTitle.length()) {
			ret += "...";
		}
		ret += " (id:" + note.getId() + ")";
		
		return ret;
	}

	public String getTooltip() {
		// Like getLabel, a missing title or title value is treated as an empty string; tooltips are cut at
		// 30 characters.
		ExString title = note.getTitle();
		String noteTitle = title == null || title.getValue() == null ? "" : title.getValue();
		int tooltipLength = noteTitle.length() < MAX_TOOLTIP_LENGTH ? noteTitle.length() : MAX_TOOLTIP_LENGTH;
		String ret = noteTitle.substring(0, tooltipLength);
		if (tooltipLength < noteTitle.length()) {
			ret += "...";
		}
		ret += " (id:" + note.getId() + ")";
		
		return ret;
	}
	
}
