/*
 * Before each test, puts a CDATA transform holding CTL2 code into the node at guiX 150, guiY 20 of
 * another test's graph, opens that transform in a CTL tab, activates the tab and keeps its page.
 * One test asks for content assist at an unfinished field reference and checks the proposals and
 * the outline type. The other opens the CTL function dialog filtered by "is" and checks that
 * isnull is listed. After each test the editor is closed without saving.
 */
package com.tordarel.gui.editors.ctl;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tordarel.gui.CtlFunctionsDialog;
import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.jface.viewers.TransformCellEditorWorkbenchTest;

/** The CTL2 editor in the graph editor's CTL tab, and the CTL2 function dialog. */
public class CTLEditorWorkbenchTest {

	private MultiPageGraphEditor editor;
	private CTLEditorPage page;

	@Before
	public void openCtlTab() throws Exception {
		// The code stops right after "$in.0.", so content assist at that point has to offer the
		// fields of input port 0.
		String code = "//#CTL2\n\nfunction integer transform() {\n\t$out.0.name = $in.0.\n\treturn ALL;\n}\n";
		String graph = TransformCellEditorWorkbenchTest.GRAPH.replace("guiX=\"150\" guiY=\"20\"/>",
				"guiX=\"150\" guiY=\"20\">\n<attr name=\"transform\"><![CDATA[" + code + "]]></attr>\n</Node>");
		editor = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("ctlTab"), "graph/ctl.grf", graph));
		TransformTabOpener.openInGraphEditorTab(editor.getModel(), "REFORMAT0", "transform", true, null);
		// The CTL tab is taken to be page 2.
		editor.setActivePage(2);
		WorkbenchFixture.spin(500);
		page = (CTLEditorPage) editor.getActiveGraphEditorPage();
	}

	@After
	public void close() {
		WorkbenchFixture.page().closeEditor(editor, false);
	}

	@Test
	public void contentAssistListsThePortFieldsAndTheOutlineIsCtl2() {
		assertTrue(page.getOutline() instanceof CtlOutlinePage);
		CtlSourceEditor viewer = ((CTLEditor) page.getEditor()).getCTLSourceViewer();
		// Adding 6, the length of "$in.0.", puts the caret just after the dot.
		viewer.setSelectedRange(viewer.getDocument().get().indexOf("$in.0.") + 6, 0);
		viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
		WorkbenchFixture.spin(300);
		List<String> proposals = new ArrayList<String>();
		// The proposal list is searched in every visible child shell of the workbench shell that
		// contains a table, and all of its rows are collected.
		for (Shell popup : WorkbenchFixture.shell().getShells()) {
			Table table = TransformCellEditorWorkbenchTest.find(popup, Table.class, null);
			if (popup.isVisible() && table != null) for (TableItem item : table.getItems()) proposals.add(item.getText());
		}
		assertTrue(proposals.toString(), proposals.contains("$in.0.name") && proposals.contains("$in.0.age"));
	}

	@Test
	public void functionDialogListsBuiltInFunctions() {
		CtlFunctionsDialog dialog = new CtlFunctionsDialog(WorkbenchFixture.shell(), ((CTLEditor) page.getEditor()).getCTLSourceViewer());
		dialog.setInitialPattern("is");
		// With blocking off, open() returns at once, so the test can read the dialog's table and
		// close it itself.
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			// The pause gives the dialog time to fill its list before it is read.
			WorkbenchFixture.spin(1500);
			List<String> functions = new ArrayList<String>();
			for (TableItem item : TransformCellEditorWorkbenchTest.find(dialog.getShell(), Table.class, null).getItems()) functions.add(item.getText());
			assertTrue(functions.toString(), functions.toString().contains("isnull"));
		} finally {
			// The dialog is closed in finally so that a failed assertion does not leave it open.
			dialog.close();
		}
	}
}
