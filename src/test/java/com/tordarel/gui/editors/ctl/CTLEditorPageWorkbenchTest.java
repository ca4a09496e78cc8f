/*
 * Opens a graph holding a REFORMAT node whose transform attribute is CTL code, opens that
 * transform in a CTL tab of the graph editor, and checks that the tab shows the code. It then
 * edits the tab's document, switches back to the graph page and expects the component's transform
 * property to hold the edited text. The second test opens tabs for two such nodes, closes the
 * second, and expects edits in the first to still reach REFORMAT0.
 */
package com.tordarel.gui.editors.ctl;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLComponent;

/** A component's transform opens in a CTL tab of the graph editor; edits there go back to the component. */
public class CTLEditorPageWorkbenchTest {

	/**
	 * The "\\n" pairs are a backslash and an n, not line breaks, so the same text can become
	 * "&#10;" entities inside the XML attribute and real newlines for comparison with the
	 * document.
	 */
	private static final String CODE = "//#TL\\nfunction transform() {\\n}\\n";

	@Test
	public void transformOpensInATabAndEditsGoBack() throws Exception {
		// The node is inserted just before the fixture's TRASH0 node, and its attribute carries
		// the code with "&#10;" entities so that the parsed value has real line breaks.
		String graph = WorkbenchFixture.GRAPH.replace("<Node id=\"TRASH0\"",
				"<Node id=\"REFORMAT0\" type=\"REFORMAT\" guiX=\"150\" guiY=\"20\" transform=\"" + CODE.replace("\\n", "&#10;") + "\"/>\n<Node id=\"TRASH0\"");
		MultiPageGraphEditor editor = WorkbenchFixture.openGraph(
				WorkbenchFixture.file(WorkbenchFixture.project("ctlProject"), "graph/ctl.grf", graph));
		ETLComponent reformat = editor.getModel().getComponent("REFORMAT0");
		TransformTabOpener.openInGraphEditorTab(editor.getModel(), "REFORMAT0", "transform", false, new String[] { "0" });
		// The first CTL tab is expected right after whichever of the graph and text pages comes
		// last; with the graph at 0 and the text at 1 it is 2.
		int index = Math.max(editor.getGraphEditorIndex(), editor.getTextEditorIndex()) + 1;
		CTLEditorPage page = (CTLEditorPage) editor.getGraphEditorPage(index);
		assertEquals("REFORMAT0:transform", page.getTitle());
		editor.setActivePage(index);
		WorkbenchFixture.spin();
		ITextEditor tab = (ITextEditor) page.getEditor();
		IDocument document = tab.getDocumentProvider().getDocument(tab.getEditorInput());
		// The document must hold the code with real newlines, which is what the "&#10;" entities
		// become when the graph is parsed.
		assertEquals(CODE.replace("\\n", "\n"), document.get());

		document.set("//#TL\nfunction transform() {\n\treturn ALL;\n}\n");
		// Leaving the CTL tab for the graph page is the step after which the edit is expected in
		// the component.
		editor.setActivePage(editor.getGraphEditorIndex());
		WorkbenchFixture.spin();
		assertEquals(document.get(), reformat.getPropertyValue("transform").toString());
	}

	/** After the open CTL tab is closed, the edits made in the CTL tab that takes its place still go back to its component. */
	@Test
	public void editsInTheTabShownAfterClosingACTLTabGoBack() throws Exception {
		String reformat = "<Node id=\"REFORMAT0\" type=\"REFORMAT\" guiX=\"150\" guiY=\"20\" transform=\"" + CODE.replace("\\n", "&#10;") + "\"/>\n";
		// The REFORMAT0 node string is added twice, the second copy renamed to REFORMAT1, so both
		// nodes carry the same code.
		String graph = WorkbenchFixture.GRAPH.replace("<Node id=\"TRASH0\"", reformat + reformat.replace("REFORMAT0", "REFORMAT1") + "<Node id=\"TRASH0\"");
		MultiPageGraphEditor editor = WorkbenchFixture.openGraph(
				WorkbenchFixture.file(WorkbenchFixture.project("ctlProject"), "graph/ctlclose.grf", graph));
		TransformTabOpener.openInGraphEditorTab(editor.getModel(), "REFORMAT0", "transform", false, new String[] { "0" });
		TransformTabOpener.openInGraphEditorTab(editor.getModel(), "REFORMAT1", "transform", false, new String[] { "0" });
		// REFORMAT0's tab was opened first, so it sits at this index and REFORMAT1's tab sits at
		// first + 1.
		int first = Math.max(editor.getGraphEditorIndex(), editor.getTextEditorIndex()) + 1;
		CTLEditorPage page = (CTLEditorPage) editor.getGraphEditorPage(first);
		// REFORMAT1's tab is made active so that closing it closes the page being shown.
		editor.setActivePage(first + 1);
		WorkbenchFixture.spin();
		editor.closeCTLEditor("REFORMAT1", "transform");
		WorkbenchFixture.spin();
		assertEquals(first, editor.getActivePage()); // the REFORMAT0 tab takes its place

		// The page was taken before the close, so it still refers to REFORMAT0's tab.
		ITextEditor tab = (ITextEditor) page.getEditor();
		IDocument document = tab.getDocumentProvider().getDocument(tab.getEditorInput());
		document.set("//#TL\nfunction transform() {\n\treturn ALL;\n}\n");
		editor.setActivePage(editor.getGraphEditorIndex());
		WorkbenchFixture.spin();
		assertEquals(document.get(), editor.getModel().getComponent("REFORMAT0").getPropertyValue("transform").toString());
	}
}
