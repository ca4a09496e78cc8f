/*
 * Covers metadata editing in the workbench: a standalone `.fmt` editor, and the graph editor's
 * metadata actions run from the canvas or the outline. `GRAPH` adds a second metadata, `city`, and
 * a copy component whose outgoing edge has no metadata. `run` selects the models' edit parts in
 * the chosen viewer, points the action at that selection provider, updates it and asserts that it
 * is enabled. It then runs the action, so any dialog handler must be registered before the call.
 * `fields` gives a compact check of a metadata's field names.
 */
package com.tordarel.gui.editors.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.Test;

import com.tordarel.gui.AddMetadataAction2;
import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.actions.ChooseMetadataAction;
import com.tordarel.gui.actions.CreateMetadataGroupAction;
import com.tordarel.gui.actions.CreateTableAction;
import com.tordarel.gui.actions.DuplicateMetadataAction;
import com.tordarel.gui.actions.EditMetadataAction;
import com.tordarel.gui.actions.MergeMetadataAction;
import com.tordarel.gui.actions.MetadataPropagateAction;
import com.tordarel.gui.actions.RenameMetaAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MetadataEditorPart;
import com.tordarel.gui.graph.OutlinePage;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;

/** The .fmt editor, the graph metadata dialog, the metadata actions, the merge wizard; the create-table dialog opens. */
public class MetadataWorkbenchTest {

	/**
	 * A record named `city` with the fields `name` and `city`; it is the `.fmt` file content and,
	 * from `<Record` on, the body of `Metadata1` in `GRAPH`.
	 */
	private static final String FMT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Record name=\"city\" type=\"delimited\" "
			+ "fieldDelimiter=\";\" recordDelimiter=\"\\n\">\n<Field name=\"name\" type=\"string\"/>\n<Field name=\"city\" type=\"string\"/>\n</Record>\n";

	/** Reader - copy - trash; the second edge has no metadata; a second metadata "city". */
	private static final String GRAPH = WorkbenchFixture.GRAPH.replace("</Global>", "<Metadata id=\"Metadata1\">\n" + FMT.substring(FMT.indexOf("<Record"))
			+ "</Metadata>\n</Global>").replace("TRASH0:0", "COPY0:0").replace("<Node id=\"TRASH0\"",
					"<Node id=\"COPY0\" type=\"SIMPLE_COPY\"/>\n<Edge id=\"Edge1\" fromNode=\"COPY0:0\" toNode=\"TRASH0:0\"/>\n<Node id=\"TRASH0\"");

	private static GraphEditor open(String name) throws Exception {
		return WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("metadata"), "graph/" + name, GRAPH)).getGraphEditor();
	}

	/** Runs the editor's action (or the given one) on the models selected in the canvas, or in the outline when it is asked. */
	private static void run(GraphEditor editor, Object action, boolean outline, Object... models) throws Exception {
		// The canvas is the default selection provider; for the outline, the view is shown and the
		// editor activated so the outline page exists before it is fetched.
		ISelectionProvider provider = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
		if (outline) {
			WorkbenchFixture.page().showView(IPageLayout.ID_OUTLINE);
			WorkbenchFixture.page().activate(editor.getMultiPageGraphEditor());
			provider = (OutlinePage) editor.getAdapter(IContentOutlinePage.class);
		}
		Object[] parts = new Object[models.length];
		for (int i = 0; i < models.length; i++)
			parts[i] = (outline ? ((OutlinePage) provider).getEditPartRegistry() : ((GraphicalViewer) provider).getEditPartRegistry()).get(models[i]);
		provider.setSelection(new StructuredSelection(parts));
		// A string is treated as an id in the editor's action registry; any other object is used
		// as the action itself.
		SelectionAction a = (SelectionAction) (action instanceof String ? editor.getActionRegistry().getAction((String) action) : action);
		a.setSelectionProvider(provider);
		a.update();
		assertTrue(a.getId(), a.isEnabled());
		a.run();
		WorkbenchFixture.spin();
	}

	/**
	 * Joins, with single spaces, the names of the children of the metadata's first field; the
	 * fixture's `Metadata0` gives `name age`.
	 */
	private static String fields(GraphMetadata m) {
		StringBuilder names = new StringBuilder();
		m.getFields().get(0).getChildFields().forEach(f -> names.append(names.length() == 0 ? "" : " ").append(f.getName()));
		return names.toString();
	}

	@Test
	public void fmtEditorShowsAndEditsTheFieldsAndSaveStaysBehindTheGate() throws Exception {
		IFile f = WorkbenchFixture.file(WorkbenchFixture.project("metadata"), "meta/city.fmt", FMT);
		IEditorPart editor = WorkbenchFixture.open(f);
		assertTrue(editor instanceof MetadataEditorPart);
		MetadataEditorPanel panel = WorkbenchFixture.find(WorkbenchFixture.shell(), MetadataEditorPanel.class).get(0);
		assertEquals("name city", fields(panel.getMetadata()));
		WorkbenchFixture.pressTool(panel, "Add field");
		// The fixture record has two fields, so 3 means one field was added.
		assertEquals(3, panel.getMetadata().getFields().get(0).getChildFields().size());
		assertTrue(editor.isDirty());
		editor.doSave(new NullProgressMonitor()); // no licence: the gate refuses
		assertTrue(editor.isDirty());
		// The file still holds exactly the original text, so nothing was written.
		assertEquals(FMT, new String(f.getContents().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void edgeMetadataDialogAddsAFieldUndoably() throws Exception {
		GraphEditor editor = open("edit.grf");
		GraphMetadata metadata = editor.getModel().getMetadata("Metadata0");
		// The edit dialog adds one field and accepts; the field count then goes from 2 to 3.
		WorkbenchFixture.onDialog(s -> {
			WorkbenchFixture.pressTool(s, "Add field");
			WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
		});
		run(editor, EditMetadataAction.EDIT_METADATA, false, editor.getModel().getElement("Edge0"));
		assertEquals(3, editor.getModel().getMetadata("Metadata0").getFields().get(0).getChildFields().size());
		editor.getCommandStack().undo();
		// After undo the graph's `Metadata0` equals the object taken before the edit, with its
		// fields back to `name age`.
		assertEquals(metadata, editor.getModel().getMetadata("Metadata0"));
		assertEquals("name age", fields(metadata));
	}

	@Test
	public void metadataAddedForAnEdgeIsTakenOffTheEdgeOnUndo() throws Exception {
		GraphEditor editor = open("add.grf");
		ETLGraph graph = editor.getModel();
		Connector second = (Connector) graph.getElement("Edge1");
		GraphMetadata added = new GraphMetadata("Metadata2");
		new AddMetadataAction2(editor, false, added, graph, second).run();
		assertEquals(added, second.getMetadata());
		// Every command is undone, so both the new metadata and its link to the edge are reverted.
		while (editor.getCommandStack().canUndo())
			editor.getCommandStack().undo();
		assertNull(graph.getMetadata("Metadata2"));
		assertNull(second.getMetadataId().getValue());
	}

	@Test
	public void duplicateRenameGroupPropagateAndAssign() throws Exception {
		GraphEditor editor = open("actions.grf");
		ETLGraph graph = editor.getModel();
		GraphMetadata person = graph.getMetadata("Metadata0"), city = graph.getMetadata("Metadata1");
		// One handler accepts the duplicate dialog with OK.
		WorkbenchFixture.onDialog(s -> WorkbenchFixture.press(WorkbenchFixture.button(s, "OK")));
		run(editor, DuplicateMetadataAction.actionId, true, person);
		assertEquals(3, graph.getMetadata().size());
		// The copy is named `CopyOf_person` and keeps the fields of `person`.
		assertEquals("name age", fields(graph.getMetadata().stream().filter(m -> m.getName().equals("CopyOf_person")).findFirst().get()));

		WorkbenchFixture.onDialog(s -> {
			WorkbenchFixture.find(s, Text.class).get(0).setText("town");
			WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
		});
		run(editor, RenameMetaAction.actionId, true, city);
		assertEquals("town", city.getName());

		WorkbenchFixture.onDialog(s -> {
			WorkbenchFixture.find(s, Text.class).get(0).setText("places");
			WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
		});
		run(editor, CreateMetadataGroupAction.actionId, true, city);
		assertEquals("places", graph.getMetadataGroups().get(0).getName());

		Connector first = (Connector) graph.getElement("Edge0"), second = (Connector) graph.getElement("Edge1");
		assertNull(second.getMetadata());
		// Propagating from the first edge gives the second edge, which had no metadata, the same
		// metadata as the first.
		run(editor, MetadataPropagateAction.ID, false, first);
		assertEquals(person, second.getMetadata());
		// `ChooseMetadataAction` is passed as an instance bound to `city`, not looked up by id.
		run(editor, new ChooseMetadataAction(editor, city), false, second);
		assertEquals(city, second.getMetadata());
	}

	@Test
	public void mergeWizardMergesTheSelectedMetadata() throws Exception {
		GraphEditor editor = open("merge.grf");
		ETLGraph graph = editor.getModel();
		WorkbenchFixture.onDialog(s -> {
			Button skip = WorkbenchFixture.button(s, "Skip duplicate fields");
			// `setSelection` fires no event, so `press` is also needed for the wizard to see the
			// check.
			skip.setSelection(true);
			WorkbenchFixture.press(skip);
			WorkbenchFixture.press(WorkbenchFixture.button(s, "Finish"));
		});
		run(editor, MergeMetadataAction.mergeActionId, true, graph.getMetadata("Metadata0"), graph.getMetadata("Metadata1"));
		assertEquals(3, graph.getMetadata().size());
		// The names of the third metadata are sorted, so the check does not depend on the order of
		// the merged fields.
		assertEquals("age city name", String.join(" ", new java.util.TreeSet<>(java.util.Arrays.asList(fields(graph.getMetadata().get(2)).split(" ")))));
	}

	@Test
	public void createTableDialogOpensWithTheDdlOfTheMetadata() throws Exception {
		GraphEditor editor = open("table.grf");
		String[] ddl = { null };
		// The handler keeps the text of the first `StyledText`, the DDL, in the array so the
		// lambda can pass it out.
		WorkbenchFixture.onDialog(s -> ddl[0] = WorkbenchFixture.find(s, StyledText.class).get(0).getText());
		run(editor, CreateTableAction.actionId, true, editor.getModel().getMetadata("Metadata0"));
		// The text is lowercased and `(?s)` lets `.*` span line breaks, so a table named after
		// `person` with `name` and `age` in order matches.
		assertTrue(ddl[0], ddl[0].toLowerCase().matches("(?s)create table .*person.*\\(.*name.*age.*\\).*"));
	}
}
