package com.tordarel.gui.plugin.runtime;

import static org.junit.Assert.assertTrue;

import com.tordarel.gui.WorkbenchFixture;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/** A project made by the new-project wizard carries the plug-in's runtime nature, and the platform finds it. */
public class LocalRuntimeNatureWorkbenchTest {

	@Test
	public void natureOfANewProjectIsFound() throws Exception {
		IProject project = WorkbenchFixture.project("withNature");
		// The platform creates the nature object from its id, so this checks that the id maps to
		// LocalRuntimeNature and not only that it is listed.
		assertTrue(project.getNature("com.tordarel.gui.runtime.local") instanceof LocalRuntimeNature);
		assertTrue(project.isNatureEnabled("com.tordarel.gui.runtime.local"));
	}
}
