package com.tordarel.gui.graph.edit;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;

/**
 * Helpers for edit parts of the graph editor and its outline.
 */
public class EditPartUtil {

	/** @return the action registered under the id in the editor the part is shown in */
	public static IAction getAction(EditPart part, String id) {
		// The edit domain must be a DefaultEditDomain, since the editor part is read from it.
		DefaultEditDomain domain = (DefaultEditDomain) part.getViewer().getEditDomain();
		// The editor must adapt to ActionRegistry.
		return domain.getEditorPart().getAdapter(ActionRegistry.class).getAction(id);
	}
}
