package com.tordarel.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.core.resources.IProject;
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

/** Metadata linked from a .fmt file: read when the graph is opened, and read when Externalize links it. */
public class ExternalizeMetadataActionWorkbenchTest {

	/**
	 * Returns "record:first,second" from the first record's first two child fields, for example
	 * "people:id,born". Fails on a record with fewer than two fields.
	 */
	private static String fields(GraphMetadata metadata) {
		FieldMetadata record = metadata.getFields().get(0);
		return record.getName() + ":" + record.getChildFields().get(0).getName() + "," + record.getChildFields().get(1).getName();
	}

	/**
	 * Fires Selection on the first Button, searched depth first, whose text equals label once the
	 * mnemonic '&' is removed. Returns whether one was found.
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

	@Test
	public void linkedMetadataShowsItsFieldsOnOpenAndAfterExternalize() throws Exception {
		IProject project = WorkbenchFixture.project("extmeta");
		WorkbenchFixture.file(project, "meta/people.fmt", "<Record name=\"people\" type=\"delimited\" fieldDelimiter=\";\" "
				+ "recordDelimiter=\"\\n\"><Field name=\"id\" type=\"integer\"/><Field name=\"born\" type=\"date\"/></Record>");
		// Metadata0 refers to meta/people.fmt only through ${META_DIR}. The first assertion needs
		// that parameter to resolve to the project's meta folder. Metadata1 is defined inline.
		MultiPageGraphEditor editor = WorkbenchFixture.openGraph(WorkbenchFixture.file(project, "graph/ext.grf",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Graph id=\"g\" name=\"g\"><Global><Property fileURL=\"workspace.prm\"/>"
				+ "<Metadata id=\"Metadata0\" fileURL=\"${META_DIR}/people.fmt\"/><Metadata id=\"Metadata1\"><Record name=\"orders\" "
				+ "type=\"delimited\" fieldDelimiter=\"|\" recordDelimiter=\"\\n\"><Field name=\"k\" type=\"string\"/><Field name=\"v\" "
				+ "type=\"string\"/></Record></Metadata></Global><Phase number=\"0\"/></Graph>"));
		ETLGraph graph = editor.getModel();
		assertEquals("people:id,born", fields(graph.getMetadata("Metadata0")));

		ExternalizeMetadataAction action = new ExternalizeMetadataAction(editor.getGraphEditor());
		// A fresh edit part wrapping Metadata1 serves as the selection. No viewer edit part is
		// used.
		final ISelection selection = new StructuredSelection(new MetadataTreeEditPart(graph.getMetadata("Metadata1")));
		action.setSelectionProvider(new ISelectionProvider() {
			public ISelection getSelection() { return selection; }
			public void setSelection(ISelection s) { }
			public void addSelectionChangedListener(ISelectionChangedListener l) { }
			public void removeSelectionChangedListener(ISelectionChangedListener l) { }
		});
		action.update();
		final Display display = Display.getCurrent();
		final Runnable[] ok = new Runnable[1];
		// Polls every 100 ms until a visible dialog shell has an OK button. It presses that button
		// and stops rescheduling itself.
		ok[0] = () -> {
			for (Shell shell : display.getShells()) if (shell.getData() instanceof Window && shell.isVisible() && press(shell, "OK")) return;
			display.timerExec(100, ok[0]);
		};
		// Scheduled before run, because run blocks while the dialog is open.
		display.timerExec(100, ok[0]);
		action.run();
		// A negative delay cancels the pending poll, so it cannot fire during later tests.
		display.timerExec(-1, ok[0]);
		GraphMetadata linked = graph.getMetadata("Metadata1");
		// After Externalize, Metadata1 is external and still reads back as orders with fields k
		// and v.
		assertEquals("true orders:k,v", linked.isExternal() + " " + fields(linked));
		assertTrue(project.getFile("meta/orders.fmt").exists());
		WorkbenchFixture.page().closeEditor(editor, false);
	}
}
