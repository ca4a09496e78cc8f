package com.tordarel.gui.editors.tree.reader;

import org.eclipse.jface.viewers.Viewer;

/**
 * Drags the selected Clover fields of the XmlMappingViewer through the local selection transfer.
 */
class FieldDragListener extends TreeDragListener {

	FieldDragListener(XmlMappingViewer viewer) {
		super(viewer);
	}

	@Override
	protected Viewer getSourceViewer() {
		// Only the source differs: the Clover fields viewer instead of the mapping tree.
		return viewer.getCloverFieldsViewer();
	}

}
