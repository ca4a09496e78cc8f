package com.tordarel.gui.wizard.importProject;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;

/** A project folder imported by the import wizard is a Java project whose workspace.prm points PROJECT_DIR at itself. */
public class ExternalProjectImportWizardWorkbenchTest {

	@Test
	public void importedProjectIsConfigured() throws Exception {
		IProject p = WorkbenchFixture.project("imported");
		// PROJECT_DIR points somewhere other than the project; the import must rewrite it.
		WorkbenchFixture.file(p, "workspace.prm", "PROJECT_DIR=/elsewhere/imported\nDATAIN_DIR=${PROJECT_DIR}/data-in\n");
		String folder = p.getLocation().toOSString();
		// With deleteContent false, only the workspace entry goes and the folder stays on disk.
		p.delete(false, true, null); // the folder stays, as on another machine
		ExternalProjectImportWizard wizard = new ExternalProjectImportWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(WorkbenchFixture.shell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Combo root = WorkbenchFixture.find(dialog.getShell(), Combo.class).get(0);
			root.setText(folder);
			// DefaultSelection acts like pressing Enter in the root combo, which starts the scan
			// for projects.
			root.notifyListeners(SWT.DefaultSelection, new Event());
			// The scan gets time to list the project before Finish is pressed.
			WorkbenchFixture.spin(1000);
			WorkbenchFixture.press(WorkbenchFixture.button(dialog.getShell(), "Finish"));
		} finally {
			if (dialog.getShell() != null) dialog.close();
		}
		// A fresh handle, by name, to the project the wizard created.
		p = ResourcesPlugin.getWorkspace().getRoot().getProject("imported");
		assertTrue(p.isOpen());
		assertTrue(p.hasNature(JavaCore.NATURE_ID));
		String prm = new String(p.getFile("workspace.prm").getContents().readAllBytes(), StandardCharsets.UTF_8);
		// PROJECT_DIR becomes " ." (with its leading space), and the following line is kept as it
		// was.
		assertTrue(prm, prm.startsWith("PROJECT_DIR= .\nDATAIN_DIR=${PROJECT_DIR}/data-in"));
	}
}
