/*
 * Lets the user pick components of the active graph in a selection dialog and then selects them in
 * the graph editor. The target editor is tracked through setActiveEditor, and run does nothing
 * without a MultiPageGraphEditor or when its graph page is not active. On OK, the dialog's result
 * objects are cast to ElementBase and become the graph editor's new selection.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.tools.ComponentSelectionDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class SelectComponentAction extends Action implements IEditorActionDelegate {

	public static final String ACTION_ID = "com.tordarel.gui.editor.action.selectComponent";

	private MultiPageGraphEditor editor;
	
	public SelectComponentAction() {
		setId(ACTION_ID);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// The delegate entry point does not use its action argument, so null is passed.
		run(null);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		if (editor == null)
			return;

		if (!editor.isGraphEditorActive())
			return;
		
		GraphEditor graphEditor = editor.getGraphEditor();

		Shell shell = Display.getDefault().getActiveShell();
		// The dialog is given the graph model so it can list that graph's components.
		ComponentSelectionDialog dialog = new ComponentSelectionDialog(shell, graphEditor.getModel());
		
		if (dialog.open() == Dialog.OK) {
			Object[] result = dialog.getResult();
			ElementBase[] components = new ElementBase[result.length];
			
			// Every result is assumed to be an ElementBase, and an empty result gives an empty
			// array.
			for (int i=0; i<result.length; i++)
				components[i] = (ElementBase)result[i];
			
			graphEditor.setSelection(components);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Any other editor type clears the field, so run returns immediately until a graph editor
		// becomes active again.
		if (targetEditor instanceof MultiPageGraphEditor)
			editor =  (MultiPageGraphEditor)targetEditor;
		else
			editor = null;
	}

}
