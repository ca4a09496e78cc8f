package com.tordarel.gui.wizard.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.wizard.OutputPage;

/** The new graph wizard refuses at its licence gate; behind the gate its pages make the graph file and open it. */
public class NewGraphWizardWorkbenchTest {

	@Test
	public void gateRefusesAndThePagesBehindItMakeAndOpenTheGraph() throws Exception {
		IProject p = WorkbenchFixture.project("newGraph");
		NewGraphWizard wizard = new NewGraphWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(p));
		// The test environment has no licence, so init leaves an error message.
		assertNotNull("no licence: the gate refuses", wizard.getErrorMessage());
		assertTrue(WorkbenchFixture.licenceWizardsClosed > 0);
		// behind the gate: the pages it protects, and their Finish, run directly
		WizardDialog dialog = new WizardDialog(WorkbenchFixture.shell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			// A null next page means the name page does not let the user go on.
			assertNull("the gate leaves the name page incomplete", wizard.getPages()[0].getNextPage());
			OutputPage out = (OutputPage) wizard.getPages()[1];
			// The page is shown before its fields are set, so its controls exist.
			dialog.showPage(out);
			out.setContainerFullPath(p.getFolder("graph").getFullPath());
			out.setFileName("orders.grf");
			// Finish creates graph/orders.grf and opens it in the graph editor; both are checked
			// below.
			assertTrue(wizard.performFinish());
		} finally {
			if (dialog.getShell() != null) dialog.close();
		}
		IFile graph = p.getFile("graph/orders.grf");
		assertTrue(graph.exists());
		MultiPageGraphEditor editor = (MultiPageGraphEditor) WorkbenchFixture.page().getActiveEditor();
		assertEquals(graph, wizard.getNewFile());
		assertEquals(graph, ((IFileEditorInput) editor.getEditorInput()).getFile());
	}
}
