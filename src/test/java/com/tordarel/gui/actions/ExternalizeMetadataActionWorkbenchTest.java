/*
 * Runs the externalize and internalize actions of the graph editor against real graphs and checks
 * the model afterwards. runAndPressOk feeds an action a fixed selection of hand-built edit parts
 * through its own selection provider. While the action runs, a display timer repeatedly looks for
 * a visible JFace window and presses its OK button. fields turns a metadata into a short string
 * such as "people:id,born", so that one assertion can compare record and field names. Each test
 * closes its editor without saving, so the graph files keep the text written by the fixture.
 */
package com.tordarel.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.graph.edit.GraphParameterEditPart;
import com.tordarel.gui.graph.edit.GraphParameterExternTreeGroupEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Metadata linked from a .fmt file: read when the graph is opened, and read when Externalize links it; graph parameters
 * that Externalize links to a file and Internalize takes back.
 */
public class ExternalizeMetadataActionWorkbenchTest {

	/**
	 * Returns the name of the first field and the names of its first two children, for example
	 * "people:id,born". The metadata must have at least two child fields.
	 */
	private static String fields(GraphMetadata metadata) {
		FieldMetadata record = metadata.getFields().get(0);
		return record.getName() + ":" + record.getChildFields().get(0).getName() + "," + record.getChildFields().get(1).getName();
	}

	/**
	 * Depth-first search for a button whose label equals the given label once "&" mnemonic markers
	 * are removed. It fires Selection on the first match and returns true, so the recursion stops
	 * there.
	 */
	private static boolean press(Composite composite, String label) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Button && ((Button) child).getText().replace("&", "").equals(label)) {
				child.notifyListeners(SWT.Selection, null);
				return true;
			}
			if (child instanceof Composite && press((Composite) child, label)) return true;
		}
		return false;
	}

	/** Runs the action on the selected parts and presses OK in the dialog it opens, if any. */
	private static void runAndPressOk(SelectionAction action, Object... parts) {
		// The provider always returns this fixed selection and ignores listeners, so the action
		// sees exactly the given parts.
		final ISelection selection = new StructuredSelection(parts);
		action.setSelectionProvider(new ISelectionProvider() {
			public ISelection getSelection() { return selection; }
			public void setSelection(ISelection s) { }
			public void addSelectionChangedListener(ISelectionChangedListener l) { }
			public void removeSelectionChangedListener(ISelectionChangedListener l) { }
		});
		// update makes the action read the selection it was just given before run is called.
		action.update();
		final Display display = Display.getCurrent();
		// The timer polls every 100 ms for a visible shell backed by a JFace Window and presses OK
		// in it. It reschedules itself until a press succeeds, because run may sit in the dialog's
		// modal loop and cannot press anything itself.
		final Runnable[] ok = new Runnable[1];
		ok[0] = () -> {
			for (Shell shell : display.getShells()) if (shell.getData() instanceof Window && shell.isVisible() && press(shell, "OK")) return;
			display.timerExec(100, ok[0]);
		};
		display.timerExec(100, ok[0]);
		action.run();
		// A negative delay cancels the pending timer, so polling stops if the action opened no
		// dialog.
		display.timerExec(-1, ok[0]);
	}

	@Test
	public void linkedMetadataShowsItsFieldsOnOpenAndAfterExternalize() throws Exception {
		IProject project = WorkbenchFixture.project("extmeta");
		// The graph links this file through ${META_DIR}/people.fmt. The first assertion holds only
		// if that parameter resolves to the project's meta folder.
		WorkbenchFixture.file(project, "meta/people.fmt", "<Record name=\"people\" type=\"delimited\" fieldDelimiter=\";\" "
				+ "recordDelimiter=\"\\n\"><Field name=\"id\" type=\"integer\"/><Field name=\"born\" type=\"date\"/></Record>");
		MultiPageGraphEditor editor = WorkbenchFixture.openGraph(WorkbenchFixture.file(project, "graph/ext.grf",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Graph id=\"g\" name=\"g\"><Global><Property fileURL=\"workspace.prm\"/>"
				+ "<Metadata id=\"Metadata0\" fileURL=\"${META_DIR}/people.fmt\"/><Metadata id=\"Metadata1\"><Record name=\"orders\" "
				+ "type=\"delimited\" fieldDelimiter=\"|\" recordDelimiter=\"\\n\"><Field name=\"k\" type=\"string\"/><Field name=\"v\" "
				+ "type=\"string\"/></Record></Metadata></Global><Phase number=\"0\"/></Graph>"));
		ETLGraph graph = editor.getModel();
		assertEquals("people:id,born", fields(graph.getMetadata("Metadata0")));

		// Metadata1 starts out internal. Externalizing it must make it external with the same
		// fields and write meta/orders.fmt, named after its record.
		runAndPressOk(new ExternalizeMetadataAction(editor.getGraphEditor()), new MetadataTreeEditPart(graph.getMetadata("Metadata1")));
		GraphMetadata linked = graph.getMetadata("Metadata1");
		// Joining isExternal and the fields into one string puts both into the failure message.
		assertEquals("true orders:k,v", linked.isExternal() + " " + fields(linked));
		assertTrue(project.getFile("meta/orders.fmt").exists());
		WorkbenchFixture.page().closeEditor(editor, false);
	}

	@Test
	public void externalizedAndInternalizedParametersKeepTheirIds() throws Exception {
		MultiPageGraphEditor editor = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("extmeta"), "graph/params.grf",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Graph id=\"g\" name=\"g\"><Global><Property id=\"GraphParameter0\" name=\"a\" "
				+ "value=\"1\"/><Property id=\"GraphParameter1\" name=\"b\" value=\"2\"/></Global><Phase number=\"0\"/></Graph>"));
		ETLGraph graph = editor.getModel();
		// Both parameters are externalized in one run. The count check below confirms that they
		// share a single file.
		runAndPressOk(new ExternalizeGraphParametersAction(editor.getGraphEditor()), new GraphParameterEditPart(graph.getGraphParameter("GraphParameter0")),
				new GraphParameterEditPart(graph.getGraphParameter("GraphParameter1")));
		GraphParameter b = graph.getGraphParameter("GraphParameter1");
		assertEquals("true b 2", b.isExternal() + " " + b.getName() + " " + b.getValue());
		assertEquals(2, graph.getExternGraphParameters(b.getFile()).size());
		// Scans the outline's registry for the group part of externalized parameters; if there are
		// several, the last one found is used.
		Object group = null;
		for (Object part : editor.getGraphEditor().getOutlinePage().getEditPartRegistry().values())
			if (part instanceof GraphParameterExternTreeGroupEditPart) group = part;
		runAndPressOk(new InternalizeGraphParametersAction(editor.getGraphEditor()), group);
		b = graph.getGraphParameter("GraphParameter1");
		// The null check turns a parameter lost by Internalize into a readable assertion message
		// instead of a NullPointerException.
		assertEquals("false b 2", b == null ? "no GraphParameter1" : b.isExternal() + " " + b.getName() + " " + b.getValue());
		WorkbenchFixture.page().closeEditor(editor, false);
	}
}
