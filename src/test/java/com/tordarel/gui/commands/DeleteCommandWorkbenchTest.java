/*
 * Deletes the trash component, which the reader feeds, through the editor's delete action, then
 * checks the model, the reader's connectors and the viewer. One undo must restore both component
 * and edge; redo deletes them again. The model is then stored and written over the file, and the
 * file is reopened to show that the saved graph has no edge.
 */
package com.tordarel.gui.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.actions.DeleteFromEdgeAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphModelProvider;

/** Delete of a connected component takes its edges (Cut deletes the same way, behind its licence gate). */
public class DeleteCommandWorkbenchTest {

	@Test
	public void deleteTakesTheEdgesUndoBringsThemBackAndTheSavedGraphReopens() throws Exception {
		IFile file = WorkbenchFixture.file(WorkbenchFixture.project("deleteProject"), "graph/delete.grf", WorkbenchFixture.GRAPH);
		MultiPageGraphEditor multiPage = WorkbenchFixture.openGraph(file);
		GraphEditor editor = multiPage.getGraphEditor();
		ETLGraph graph = multiPage.getModel();
		ETLComponent reader = graph.getComponent("DATA_READER0"), trash = graph.getComponent("TRASH0");
		// The reader's first output connector is the edge into the trash, which the undo check
		// confirms through its target.
		Connector edge = reader.getOutputConnectors().get(0);
		GraphicalViewer viewer = editor.getGraphicalViewer();
		viewer.setSelection(new StructuredSelection(viewer.getEditPartRegistry().get(trash)));
		SelectionAction delete = (SelectionAction) editor.getActionRegistry().getAction(DeleteFromEdgeAction.ID);
		delete.update();
		delete.run();
		WorkbenchFixture.spin();
		assertNull(graph.getComponent("TRASH0"));
		assertTrue(reader.getOutputConnectors().isEmpty());
		// The edge's edit part must also leave the viewer's registry, not only the model.
		assertNull(viewer.getEditPartRegistry().get(edge));

		// A single undo restores both the component and its edge, so the delete with its edges is
		// one entry on the stack.
		editor.getCommandStack().undo();
		WorkbenchFixture.spin();
		assertEquals(trash, graph.getComponent("TRASH0"));
		// The restored edge and component are the same objects, not copies.
		assertEquals(trash, reader.getOutputConnectors().get(0).getTarget());
		assertNotNull(viewer.getEditPartRegistry().get(edge));

		// saved as Save does behind its licence gate
		editor.getCommandStack().redo();
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		GraphModelProvider.storeModel(saved, graph);
		assertFalse(saved.toString(), saved.toString().contains("<Edge"));
		// Editors are closed without saving so the reopened editor reads the contents written next
		// rather than reusing an open one.
		WorkbenchFixture.page().closeAllEditors(false);
		file.setContents(new ByteArrayInputStream(saved.toByteArray()), true, false, null);
		ETLGraph reopened = WorkbenchFixture.openGraph(file).getModel();
		// Only the reader is left after the reload, with no output connector.
		assertEquals(1, reopened.getComponents().size());
		assertTrue(reopened.getComponent("DATA_READER0").getOutputConnectors().isEmpty());
	}
}
