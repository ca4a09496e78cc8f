/*
 * Switches the active graph editor to a creation tool that places a new note. It works as a plain
 * action bound to one editor, or as an editor action delegate whose target the workbench supplies
 * through setActiveEditor.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.NoteCreationFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Action to create Note graph element.
 */
public class AddNoteAction extends Action implements IEditorActionDelegate {

	public static final String ADD_NOTE_ID = "com.tordarel.gui.actions.addNote";
	
	private GraphEditor  graphEditor;
	
	/**
	 * Used when the workbench creates the delegate; graphEditor stays null until setActiveEditor
	 * runs.
	 */
	public AddNoteAction() {
		super();
		setId(ADD_NOTE_ID);
	}
	
	public AddNoteAction(GraphEditor graphEditor) {
		super();
		setId(ADD_NOTE_ID);
		this.graphEditor = graphEditor;
	}
	
	/**
	 * Run this action
	 */
	public void run() {
		run(null);
	}

	/**
	 * Run this action
	 */
	public void run(IAction action) {
		// Does nothing until an editor is known.
		if (graphEditor == null) return;
		CreationToolActivator.activate(graphEditor, NoteCreationFactory.create());
	}

	/**
	 * Selection changed
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Update graphEditor from workbench part
	 */
	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// A multi-page editor is unwrapped to its graph page; any other kind of editor clears the
		// target, so run does nothing.
		if (targetEditor instanceof MultiPageGraphEditor) graphEditor = ((MultiPageGraphEditor)targetEditor).getGraphEditor(); 
		else if (targetEditor instanceof GraphEditor) graphEditor = (GraphEditor)targetEditor;
		else graphEditor = null;
	}
		
}
