package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.SetNoteFoldedCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.NoteEditPart;
import com.tordarel.gui.model.Note;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Toggles folding of the selected notes. The menu label switches between "Fold" and "Unfold" to
 * match what run() will do.
 */
public class FoldAction extends SelectionAction {

	private static final TextResource foldTitle = GraphEditor.getResources().createText("FoldAction.Title", "Fold");
	private static final TextResource unfoldTitle = GraphEditor.getResources().createText("FoldAction.UnfoldTitle", "Unfold");
	private static final TextResource foldTooltip = GraphEditor.getResources().createText("FoldAction.Tooltip", "Set folding");
	public final static String foldActionId = "FoldAction";
	
	/**
     * Constructor
     * @param part from where the action is called -- not null
     */
	public FoldAction(IWorkbenchPart part) {
		super(part);
	}
	
	/**
	 * Called automatically during construction
	 * 
	 * @see SelectionAction#init()
	 */
	protected void init() {
		super.init();
		setId(foldActionId);
		setText(foldTitle.toString());
		setToolTipText(foldTooltip.toString());
	}
	
	/**
	 * Determines whether the action is applicable to the selected objects.
	 * Returns <code>true</code>, if all selected objects are edit parts of notes.
	 * In case one or more selected objects are not edit parts of notes, returns <code>false</code>. 
	 * 
	 * @return <code>true</code> if Action can be performed 
     * on the selected objects, and <code>false</code> otherwise
	 */
	@Override
	protected boolean calculateEnabled() {
		List selected = this.getSelectedObjects();
		int count = 0;
		// Stays true only while no selected note is folded. A single folded note turns the action
		// into "Unfold" for the whole selection.
		boolean fold = true;
		for (Object element: selected) {
			if (!(element instanceof AbstractEditPart)) {
				return false;
			}
			AbstractEditPart editPart = (AbstractEditPart) element;
			if (!(editPart.getModel() instanceof Note)) {
				return false;
			}
			if (((Note)editPart.getModel()).isFolded().getValue()) {
				fold = false;
			}
			count++;
		}
		// The label is refreshed on every selection change, so it always shows the direction run()
		// will apply.
		setText(fold ? foldTitle.toString() : unfoldTitle.toString());
		// An empty selection leaves count at 0 and disables the action.
		return count > 0;
	}
	
	/**
	 * Creates NoteFoldCommand for selected notes and executes it using the command stack.
	 * 
	 */
	@Override
	public void run() {
		// Uses the same rule as calculateEnabled: if any collected note is folded, all are
		// unfolded.
		boolean fold = true;
		List selected = this.getSelectedObjects();
		ArrayList<Note> notes = new ArrayList<Note>();
		for(Object element : selected) {
        	AbstractEditPart editPart = (AbstractEditPart) element; 
            if (editPart instanceof AbstractTreeEditPart || editPart instanceof NoteEditPart) {
            	Note note = (Note) editPart.getModel();
            	if (note.isFolded().getValue()) {
    				fold = false;
            	}
            	notes.add(note);
            }
        }
		// All notes go into one command with one fold value, so the change is a single undo step.
		Note[] noteArr = notes.toArray(new Note[notes.size()]);
        execute(new SetNoteFoldedCommand(noteArr, fold));
	}

}
