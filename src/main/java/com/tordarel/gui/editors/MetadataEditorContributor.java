/*
 * Connects the workbench undo, redo, cut, copy and paste commands to the matching actions of the
 * metadata editor each time an editor becomes active.
 */
package com.tordarel.gui.editors;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Action bar contributor for the metadata editor.
 */
public class MetadataEditorContributor extends EditorActionBarContributor {
	private static final String[] GLOBAL_ACTION_IDS = new String[] {
        ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(),
        ActionFactory.CUT.getId(), ActionFactory.COPY.getId(),
        ActionFactory.PASTE.getId()
    };
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setActiveEditor(IEditorPart targetEditor) {		
		// The cast requires the target to be a MetadataEditorPart; any other editor type throws
		// ClassCastException here.
		MetadataEditorPart metadataEditor = (MetadataEditorPart)targetEditor;
		IActionBars actionBars = getActionBars();
		if(actionBars != null) {
			setGlobalActionHandlers(metadataEditor, actionBars);
			actionBars.updateActionBars();
		}
	}
	
	private void setGlobalActionHandlers(MetadataEditorPart editor, IActionBars actionBars) {		
		// Each id is looked up on the editor; a null action there leaves that global command
		// without a handler.
		for(int i = 0; i < GLOBAL_ACTION_IDS.length; i++) {
			actionBars.setGlobalActionHandler(
                GLOBAL_ACTION_IDS[i], editor.getAction(GLOBAL_ACTION_IDS[i]));		
		}	
	}
}
