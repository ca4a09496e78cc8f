/*
 * Outline container node whose children are the graph's notes. While it is active it listens to
 * the graph's notes property. Each change event becomes one added or removed child edit part, so
 * the whole subtree is not rebuilt.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.swt.graphics.Image;

/**
 * Outline node "Notes": its children are the notes of the graph.
 */
public class NoteGroupEditPart extends ContainerEditPart implements PropertyChangeListener {

	private static final Image icon = IconRegistry.getImage("icons/note16.png");

	public NoteGroupEditPart(Object model) {
		super(model);
	}

	@Override
	public void activate() {
		super.activate();
		// Registration follows the base activation so events reach an already active part, and
		// deactivate unregisters in the same pairing so no events arrive after it.
		getGraph().addPropertyChangeListener(ETLGraph.NOTES_PROPERTY, this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		getGraph().removePropertyChangeListener(ETLGraph.NOTES_PROPERTY, this);
	}

	public void propertyChange(PropertyChangeEvent change) {
		// A null old value marks an added note, and a null new value marks a removed one; an event
		// with both values set changes nothing here.
		if (change.getOldValue() == null) {
			// The insert position is the note's index in the graph's current list, so the child
			// keeps the model's order.
			addChild(createChild(change.getNewValue()), getGraph().getNotes().indexOf(change.getNewValue()));
		} else if (change.getNewValue() == null) {
			// The removed note's edit part is found through the viewer's registry, keyed by the
			// old note object.
			removeChild((EditPart) getViewer().getEditPartRegistry().get(change.getOldValue()));
		}
	}

	@Override
	public List getModelChildren() {
		return getGraph().getNotes();
	}

	@Override
	protected void refreshVisuals() {
		setWidgetImage(icon);
		setWidgetText("Notes");
	}
}
