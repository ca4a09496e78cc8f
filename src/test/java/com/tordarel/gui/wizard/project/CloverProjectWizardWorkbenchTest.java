/*
 * Checks a project made by WorkbenchFixture.project: it must have the local runtime nature, a
 * graph folder and workspace.prm, and a graph file opened from it must load into the editor's
 * model.
 */
package com.tordarel.gui.wizard.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLGraph;

/** New project, and open a graph in the graph editor. */
public class CloverProjectWizardWorkbenchTest {

	@Test
	public void newProjectHasTheNatureFoldersAndOpensAGraph() throws CoreException {
		IProject p = WorkbenchFixture.project("wizardProject");
		assertTrue(p.hasNature("com.tordarel.gui.runtime.local"));
		assertTrue(p.getFolder("graph").exists());
		assertTrue(p.getFile("workspace.prm").exists());
		// The graph file's content is WorkbenchFixture.GRAPH, so the count of two below holds only
		// while that content has two components.
		MultiPageGraphEditor editor = WorkbenchFixture.openGraph(WorkbenchFixture.file(p, "graph/g1.grf", WorkbenchFixture.GRAPH));
		ETLGraph graph = editor.getModel();
		assertEquals(2, graph.getComponents().size());
	}
}
