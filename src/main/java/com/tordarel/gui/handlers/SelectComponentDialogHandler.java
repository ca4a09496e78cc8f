/*
 * Opens a dialog listing the components of the current editor's graph and selects the chosen
 * components in that editor. Nothing is selected when the dialog is not confirmed with OK. The
 * handler always returns null.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.tools.ComponentSelectionDialog;
import com.tordarel.gui.utils.ProjectUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SelectComponentDialogHandler extends AbstractHandler implements
		IHandler {
		
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GraphEditor graphEditor = ProjectUtils.getEditor();
		Shell shell = Display.getDefault().getActiveShell();
		ComponentSelectionDialog dialog = new ComponentSelectionDialog(shell, graphEditor.getModel());

		// Open the dialog, retrieve the result and select the nodes
		if(dialog.open() == Dialog.OK) {
			Object[] result = dialog.getResult();
			// getResult returns Object[], so each entry is cast into a typed array that
			// setSelection accepts.
			ETLComponent[] components = new ETLComponent[result.length];
			
			for (int i = 0; i < result.length; i++){
				components[i] = (ETLComponent)result[i]; 
			}
			
			// Passes the chosen components to the editor as its selection.
			graphEditor.setSelection(components);
		}
		
		return null;
	}
}
