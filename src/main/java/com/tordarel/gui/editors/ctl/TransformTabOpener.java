/*
 * Searches the editors of every open workbench page for the multi-page graph editor whose model is
 * this exact graph object, and asks it to open the CTL editor for the given component attribute.
 * Only the first such editor is used; with none, nothing opens.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Opens a component's transformation in a CTL tab of the graph editor that edits the graph.
 */
public class TransformTabOpener {

	public static void openInGraphEditorTab(ETLGraph graph, String componentId, String transformAttribute, boolean isNewCTL, String[] outputPortNames) {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					// With false, an editor that is listed but not yet restored gives null and is
					// skipped, not restored.
					IEditorPart editor = reference.getEditor(false);
					// The graph is compared by identity, so an equal but separate graph model does
					// not match.
					if (editor instanceof MultiPageGraphEditor && ((MultiPageGraphEditor) editor).getModel() == graph) {
						((MultiPageGraphEditor) editor).openCTLEditor(componentId, transformAttribute, isNewCTL, outputPortNames);
						return;
					}
				}
			}
		}
	}

}
