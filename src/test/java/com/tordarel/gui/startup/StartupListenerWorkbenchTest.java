/*
 * Checks that returning to the ETL perspective in the first workbench window writes the new wizard
 * shortcut ids into the GUI plugin's preference store under KEY.
 */
package com.tordarel.gui.startup;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.WorkbenchFixture;

/** The startup listener: perspective switches in the window open at startup check the new wizard shortcuts. */
public class StartupListenerWorkbenchTest {

	/**
	 * Preference key that the listener writes the shortcut ids under.
	 */
	private static final String KEY = "com.tordarel.gui.startup.StartupListener.NewWizardShortcuts";

	@Test
	public void aSwitchToThePluginPerspectiveInTheFirstWindowRecordsTheShortcuts() {
		IWorkbenchPage page = WorkbenchFixture.page();
		IPerspectiveDescriptor etl = page.getPerspective();
		assertEquals("com.tordarel.gui.perspective.ETLPerspective", etl.getId());
		// Leaving the ETL perspective first makes the later switch back a real change.
		page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
		// Runs pending UI events so any listener reaction finishes before the next step.
		WorkbenchFixture.spin();
		IPreferenceStore store = GuiPlugin.getGuiPlugin().getPreferenceStore();
		// Clearing after leaving means only the switch back can fill the value.
		store.setValue(KEY, "");
		page.setPerspective(etl);
		WorkbenchFixture.spin();
		// Two wizard ids, joined by a semicolon in this order.
		assertEquals("com.tordarel.gui.jobflow.wizards.newjobflow;com.tordarel.profiler.wizard", store.getString(KEY));
	}
}
