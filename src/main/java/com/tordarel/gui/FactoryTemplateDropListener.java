package com.tordarel.gui;

import com.tordarel.gui.model.ComponentCreationFactory;
import com.tordarel.gui.model.NoteCreationFactory;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.TemplateTransferDropTargetListener;
import org.eclipse.gef.requests.CreationFactory;

/**
 * Extended to support dropping of {@link NoteCreationFactory}.
 * The template should be a String (component ID), NoteCreationFactory or another CreationFactory.
 *
 */
public class FactoryTemplateDropListener extends TemplateTransferDropTargetListener {
	
	public FactoryTemplateDropListener(EditPartViewer viewer) {
		super(viewer);
	}

	@Override
	protected CreationFactory getFactory(Object template) {
		// A String is a component ID, and the factory is looked up by that ID. Any other template
		// type yields null, which means there is nothing to create.
		if (template instanceof String) {
			return ComponentCreationFactory.forId((String) template);
		} else if (template instanceof NoteCreationFactory) {
			return (NoteCreationFactory) template;
		} else if (template instanceof CreationFactory) {
			return (CreationFactory) template;
		}
		return null;
	}
	
}
