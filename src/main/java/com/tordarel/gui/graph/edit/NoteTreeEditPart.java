/*
 * Leaf item of the outline for one note. While active it listens to the note's title property and
 * redraws its label on each change, using the note icon and the title text.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.model.Note;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Image;

/**
 * Outline item of a note, labelled with its title.
 */
public class NoteTreeEditPart extends BaseTreeEditPart implements PropertyChangeListener {

	private static final Image icon = IconRegistry.getImage("icons/note16.png");

	public NoteTreeEditPart(Object model) {
		super(model);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new NoteComponentEditPolicy());
	}

	@Override
	protected List<?> getModelChildren() {
		// Notes have no sub-items in the outline.
		return Collections.EMPTY_LIST;
	}

	@Override
	public void activate() {
		super.activate();
		((Note) getModel()).addPropertyChangeListener(Note.TITLE_PROPERTY, this);
	}

	@Override
	public void deactivate() {
		((Note) getModel()).removePropertyChangeListener(Note.TITLE_PROPERTY, this);
		// The title listener is removed before the base deactivation, which reverses the order
		// used in activate.
		super.deactivate();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Only the title property is subscribed, so any event means the label text must be
		// redrawn.
		refreshVisuals();
	}

	@Override
	protected void refreshVisuals() {
		setWidgetImage(icon);
		setWidgetText(((Note) getModel()).getTitle().toString());
	}
}
