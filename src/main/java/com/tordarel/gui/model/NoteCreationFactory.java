package com.tordarel.gui.model;

import org.eclipse.gef.requests.CreationFactory;

/**
 * Creates new notes for the editor's creation tools (palette entry, add-note action, drops).
 */
public class NoteCreationFactory implements CreationFactory {

	public static NoteCreationFactory create() {
		return new NoteCreationFactory();
	}

	@Override
	public Object getNewObject() {
		// Each call returns a fresh note with a null id.
		return new Note(null);
	}

	@Override
	public Object getObjectType() {
		// Creation tools use this class as the type of the new object.
		return Note.class;
	}
}
