/*
 * Runs the Java transform wizard on a fresh project with DataRecordTransform as superclass and
 * finishes it without user input. It then does a full build and requires no Java problem markers
 * and a compiled class under trans.
 */
package com.tordarel.gui.wizard.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.ui.wizards.NewClassWizardPage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;

/** A Java transform made by the wizard builds in a project made by the new-project wizard. */
public class NewJavaTransformWizardWorkbenchTest {

	@Test
	public void newTransformBuildsWithoutErrors() throws Exception {
		IProject project = WorkbenchFixture.project("javaTransform");
		NewJavaTransformWizard wizard = new NewJavaTransformWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		wizard.setSourceFolder(project.getFullPath().toString());
		wizard.setSuperClass("org.aldetec.component.DataRecordTransform");
		WizardDialog dialog = new WizardDialog(WorkbenchFixture.shell(), wizard);
		dialog.setBlockOnOpen(false);
		// The dialog does not block, so the test can set the type name and call performFinish
		// itself; the finally block closes it even when finishing fails.
		try {
			dialog.open();
			((NewClassWizardPage) wizard.getPages()[0]).setTypeName("MyTransform", true);
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		// Events queued while finishing run before the build starts.
		WorkbenchFixture.spin(500);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		IMarker[] problems = project.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
		// The problem messages are the failure text, so a failing count shows the compile errors;
		// DEPTH_INFINITE covers every folder of the project.
		assertEquals(Arrays.toString(Arrays.stream(problems).map(m -> m.getAttribute(IMarker.MESSAGE, "")).toArray()), 0, problems.length);
		assertTrue(project.getFile("trans/MyTransform.class").exists());
	}
}
