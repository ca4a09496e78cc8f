/*
 * Lets the user choose a component type or a note in a dialog, then activates a creation tool for
 * it in the graph editor through CreationToolActivator. The target editor comes from
 * setActiveEditor. run returns early without a MultiPageGraphEditor or when its graph page is
 * inactive.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ComponentCreationFactory;
import com.tordarel.gui.model.NoteCreationFactory;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.NoteDescriptor;
import com.tordarel.gui.tools.ComponentTypeSelectionDialog;

import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class SelectComponentTypeAction implements IEditorActionDelegate {

	public static final String ACTION_ID = "com.tordarel.gui.editor.action.addComponent";

	private MultiPageGraphEditor editor;
	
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

		ComponentTypeSelectionDialog dialog = new ComponentTypeSelectionDialog(Display.getDefault().getActiveShell(), graphEditor.getModel());
		if (dialog.open() == Dialog.OK) {
			// Only the first result is used. Any other result type, or a cancelled dialog, leaves
			// the editor unchanged.
			if (dialog.getFirstResult() instanceof ETLComponentDescriptor || dialog.getFirstResult() instanceof NoteDescriptor) {
				CreationFactory aFactory;
				// Notes get a factory without a descriptor, while components need their descriptor
				// to build one.
				if (dialog.getFirstResult() instanceof NoteDescriptor) {
					aFactory = NoteCreationFactory.create();
				} else {
					ETLComponentDescriptor descriptor = (ETLComponentDescriptor) dialog.getFirstResult();
					aFactory = ComponentCreationFactory.create(descriptor);
				}
				CreationToolActivator.activate(graphEditor, aFactory);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Clearing the field for other editors makes run return immediately there.
		if (targetEditor instanceof MultiPageGraphEditor)
			editor =  (MultiPageGraphEditor)targetEditor;
		else
			editor = null;
	}

}
