/*
 * Drives graph editor actions the way the UI would. Each test opens a graph file created in the
 * `graphActions` project, selects edit parts in the graphical viewer, and runs the action or
 * command. It then checks the `ETLGraph` model. `run` updates a `SelectionAction` after the
 * selection changes, because its enablement is computed from the current selection. Dialogs that
 * actions open are answered by handlers registered with `onDialog` before the action runs.
 */
package com.tordarel.gui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.actions.DeleteFromEdgeAction;
import com.tordarel.gui.actions.EdgeRouterAction;
import com.tordarel.gui.actions.GraphLayoutAction;
import com.tordarel.gui.actions.SelectComponentAction;
import com.tordarel.gui.actions.SetEdgeTypeAction;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;

/** Palette entry, find components, and layout, edge type, router, delete from edge in the graph editor. */
public class GraphEditorActionsWorkbenchTest {

	/** Reader - copy - trash on one metadata, all three at one place. */
	private static final String CHAIN = WorkbenchFixture.GRAPH.replace("TRASH0:0", "COPY0:0").replace("<Node id=\"TRASH0\" type=\"TRASH\" guiX=\"300\"",
			"<Node id=\"COPY0\" type=\"SIMPLE_COPY\" guiX=\"20\" guiY=\"20\"/>\n<Edge id=\"Edge1\" fromNode=\"COPY0:0\" toNode=\"TRASH0:0\" metadata=\"Metadata0\"/>\n"
					+ "<Node id=\"TRASH0\" type=\"TRASH\" guiX=\"20\"");

	/**
	 * Writes the content to `graph/<name>`, opens it, and returns the inner graph editor of the
	 * multi-page editor.
	 */
	private static GraphEditor open(String name, String content) throws Exception {
		return WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("graphActions"), "graph/" + name, content))
				.getGraphEditor();
	}

	private static void run(GraphEditor editor, String actionId, ElementBase selected) {
		GraphicalViewer viewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
		// The edit part for the model element comes from the viewer's registry, so the element
		// must be drawn in this editor.
		viewer.setSelection(new StructuredSelection(viewer.getEditPartRegistry().get(selected)));
		WorkbenchFixture.spin();
		// `update()` makes the action recompute its enablement from the new selection; without it
		// `isEnabled` could reflect the old one.
		IAction action = editor.getActionRegistry().getAction(actionId);
		((SelectionAction) action).update();
		assertTrue(actionId, action.isEnabled());
		action.run();
		WorkbenchFixture.spin();
	}

	/**
	 * Searches palette containers depth first for a creation entry with the exact label and
	 * returns null if none matches; a nested container that holds the entry is searched twice,
	 * once to test and once to return.
	 */
	private static CombinedTemplateCreationEntry entry(PaletteContainer c, String label) {
		for (Object o : c.getChildren()) {
			if (o instanceof CombinedTemplateCreationEntry && label.equals(((PaletteEntry) o).getLabel())) return (CombinedTemplateCreationEntry) o;
			if (o instanceof PaletteContainer && entry((PaletteContainer) o, label) != null) return entry((PaletteContainer) o, label);
		}
		return null;
	}

	@Test
	public void paletteEntryAddsAComponentWhereItIsDropped() throws Exception {
		GraphEditor editor = open("palette.grf", WorkbenchFixture.GRAPH);
		CreateRequest request = new CreateRequest();
		// The factory is taken from the tool property of the palette entry, as the creation tool
		// would use it when the entry is dropped.
		request.setFactory((CreationFactory) entry(editor.getPaletteRoot(), "Reformat").getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY));
		request.setLocation(new Point(150, 200));
		GraphicalViewer viewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
		// The graph's root edit part builds the create command for the drop point; running it on
		// the editor's command stack makes it undoable and marks the editor dirty.
		Command command = viewer.getContents().getCommand(request);
		editor.getCommandStack().execute(command);
		ETLGraph graph = editor.getModel();
		// The fixture graph has two components, so 3 means exactly one was added and the undo
		// below brings it back to 2.
		assertEquals(3, graph.getComponents().size());
		ETLComponent added = graph.getComponents().stream().filter(c -> c.getType().getValue().equals("REFORMAT")).findFirst().get();
		// A tolerance of 10 pixels allows for the grid snap.
		assertTrue(added.getLocation().getDistance(new Point(150, 200)) < 10); // snapped to the grid
		assertTrue(editor.isDirty());
		editor.getCommandStack().undo();
		assertEquals(2, graph.getComponents().size());
	}

	@Test
	public void findComponentsSelectsWhatTheDialogFinds() throws Exception {
		MultiPageGraphEditor multi = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("graphActions"), "graph/find.grf",
				WorkbenchFixture.GRAPH));
		SelectComponentAction action = new SelectComponentAction();
		action.setActiveEditor(action, multi);
		// The handler is registered before `run`, because the dialog opens during `run`; the
		// partial text "tras" should match only `TRASH0`.
		WorkbenchFixture.onDialog(s -> {
			WorkbenchFixture.find(s, Text.class).get(0).setText("tras");
			WorkbenchFixture.spin(1500);
			WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
		});
		action.run();
		// The result is read from the graphical viewer's selection: exactly one edit part, whose
		// model is `TRASH0`.
		IStructuredSelection selection = (IStructuredSelection) ((GraphicalViewer) multi.getGraphEditor().getAdapter(GraphicalViewer.class)).getSelection();
		assertEquals(1, selection.size());
		assertEquals(multi.getModel().getComponent("TRASH0"), ((EditPart) selection.getFirstElement()).getModel());
	}

	@Test
	public void edgeTypeRouterLayoutAndDeleteFromEdge() throws Exception {
		GraphEditor editor = open("chain.grf", CHAIN);
		ETLGraph graph = editor.getModel();
		Connector edge = (Connector) graph.getElement("Edge0");
		// Sets the first edge to buffered, then the manual router; the toggle action then moves
		// the router from Manual to Manhattan.
		run(editor, SetEdgeTypeAction.bufferedId, edge);
		assertEquals("buffered", edge.getPropertyValue("edgeType").toString());
		run(editor, EdgeRouterAction.manualId, edge);
		assertEquals("Manual", edge.getRouter());
		run(editor, EdgeRouterAction.toggleId, edge);
		assertEquals("Manhattan", edge.getRouter());

		ETLComponent reader = graph.getComponent("DATA_READER0"), copy = graph.getComponent("COPY0"), trash = graph.getComponent("TRASH0");
		// `CHAIN` puts all three components at one place, so distinct locations after layout show
		// that the layout spread them out.
		run(editor, GraphLayoutAction.actionId, reader);
		assertNotEquals(reader.getLocation(), copy.getLocation());
		assertNotEquals(copy.getLocation(), trash.getLocation());

		// Deleting the middle component from the edge removes `COPY0` and joins the reader
		// straight to the trash, leaving the reader with one output edge.
		run(editor, DeleteFromEdgeAction.ID, copy);
		assertNull(graph.getComponent("COPY0"));
		assertEquals(1, reader.getOutputConnectors().size());
		assertEquals(trash, reader.getOutputConnectors().get(0).getTarget());
	}

	@Test
	public void saveAsThatSavedNothingKeepsTheEditorDirty() throws Exception {
		MultiPageGraphEditor multi = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("graphActions"), "graph/saveAs.grf",
				WorkbenchFixture.GRAPH));
		GraphEditor editor = multi.getGraphEditor();
		// Changing the edge type makes the editor dirty, so there is something to save.
		run(editor, SetEdgeTypeAction.bufferedId, multi.getModel().getElement("Edge0"));
		assertTrue(multi.isDirty());
		// The counter rises by one when the licence wizard is closed; a rise of exactly one with
		// the editor still dirty shows that the save was refused.
		int wizards = WorkbenchFixture.licenceWizardsClosed;
		multi.doSaveAs(); // refused: there is no licence
		WorkbenchFixture.spin();
		assertEquals(wizards + 1, WorkbenchFixture.licenceWizardsClosed);
		assertTrue(multi.isDirty());
	}
}
