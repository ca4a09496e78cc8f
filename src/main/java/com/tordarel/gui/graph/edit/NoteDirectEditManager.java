/*
 * Runs in-place editing of a note's body text or title. The edit target given at construction
 * picks which note field seeds the cell editor, and whether the editor is multi-line with wrapping
 * or single-line. While the editor is up, the active editor's global edit actions (copy, paste,
 * undo and the like) are routed to the cell editor. bringDown puts the saved handlers back.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.graph.edit.NoteEditPart.EditTarget;
import com.tordarel.gui.model.Note;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.CellEditorActionHandler;

public class NoteDirectEditManager extends DirectEditManager {

	private IActionBars actionBars;
	private CellEditorActionHandler actionHandler;

	/**
	 * Global handlers captured in initCellEditor and restored unchanged in bringDown.
	 */
	private IAction copyAction;
	private IAction cutAction;
	private IAction pasteAction;
	private IAction undoAction;
	private IAction redoAction;
	private IAction findAction;
	private IAction selectAllAction;
	private IAction deleteAction;
	private EditTarget editTarget;

	public NoteDirectEditManager(GraphicalEditPart source, CellEditorLocator locator, EditTarget target) {
		// No cell editor class is passed, so the editor comes only from the createCellEditorOn
		// override below.
		super(source, null, locator);
		editTarget = target;
	}

	protected void initCellEditor() {
		final Note note = (Note) getEditPart().getModel();
		// The value is the note's text for TEXT and its title for LABEL; a null target leaves the
		// editor empty.
		if (editTarget == EditTarget.TEXT)
			getCellEditor().setValue(note.getText().toString());
		else if (editTarget == EditTarget.LABEL)
			getCellEditor().setValue(note.getTitle().toString());

		actionBars = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()
				.getEditorSite().getActionBars();

		// Saving must precede creating the CellEditorActionHandler, whose constructor installs its
		// own global handlers and would otherwise overwrite the ones restored later.
		saveGlobalActionHandlers(actionBars);
		actionHandler = new CellEditorActionHandler(actionBars);
		actionHandler.addCellEditor(getCellEditor());
		actionBars.updateActionBars();
	}

	protected Object getDirectEditFeature() {
		return editTarget;
	}

	@Override
	protected void bringDown() {
		// The null checks make bringDown do nothing extra if initCellEditor never ran or bringDown
		// already ran once. The handler is disposed before the saved actions are reinstated.
		if (actionHandler != null) {
			actionHandler.dispose();
			actionHandler = null;
		}

		if (actionBars != null) {
			setGlobalActionHandlers(actionBars);
			actionBars.updateActionBars();
			actionBars = null;
		}
		super.bringDown();
	}

	private void setGlobalActionHandlers(IActionBars actionBars) {
		actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
		actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteAction);
		actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);
		actionBars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllAction);
		actionBars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutAction);
		actionBars.setGlobalActionHandler(ActionFactory.FIND.getId(), findAction);
		actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
		actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
	}

	private void saveGlobalActionHandlers(IActionBars actionBars) {
		copyAction = actionBars.getGlobalActionHandler(ActionFactory.COPY.getId());
		pasteAction = actionBars.getGlobalActionHandler(ActionFactory.PASTE.getId());
		deleteAction = actionBars.getGlobalActionHandler(ActionFactory.DELETE.getId());
		selectAllAction = actionBars.getGlobalActionHandler(ActionFactory.SELECT_ALL.getId());
		cutAction = actionBars.getGlobalActionHandler(ActionFactory.CUT.getId());
		findAction = actionBars.getGlobalActionHandler(ActionFactory.FIND.getId());
		undoAction = actionBars.getGlobalActionHandler(ActionFactory.UNDO.getId());
		redoAction = actionBars.getGlobalActionHandler(ActionFactory.REDO.getId());
	}

	/**
	 * TEXT gets a multi-line, wrapping editor; any other target, including LABEL, gets a
	 * single-line one.
	 */
	protected CellEditor createCellEditorOn(Composite composite) {
		if (editTarget == EditTarget.TEXT)
			return new TextCellEditor(composite, SWT.MULTI | SWT.WRAP);
		else
			return new TextCellEditor(composite, SWT.SINGLE);
	}
}
