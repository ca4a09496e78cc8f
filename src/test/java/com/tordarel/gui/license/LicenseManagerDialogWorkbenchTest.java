/*
 * Opens the licence manager through ShowLicenseDialogAction with a dialog handler already
 * registered. The handler records the shell title and whether a licence is listed, presses Add New
 * License, records again and closes. The test expects no licence to be listed before or after. It
 * also expects WorkbenchFixture's counter of closed licence wizards to have grown, and the plug-in
 * to remain unlicensed.
 */
package com.tordarel.gui.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.actions.ShowLicenseDialogAction;
import com.tordarel.license.LicenseManager;

/** The licence manager lists no licence; Add New License opens the activation wizard, which adds none. */
public class LicenseManagerDialogWorkbenchTest {

	/**
	 * A licence counts as listed when any label reads exactly "License number:".
	 */
	private static boolean listsALicence(Shell s) {
		return WorkbenchFixture.find(s, Label.class).stream().anyMatch(l -> l.getText().equals("License number:"));
	}

	@Test
	public void managerListsNoLicenceAndAddOpensTheActivationWizard() {
		List<String> seen = new ArrayList<>();
		// The counter's value before the run. The greater-than check afterwards shows that at
		// least one activation wizard opened and was closed.
		int wizards = WorkbenchFixture.licenceWizardsClosed;
		WorkbenchFixture.onDialog(s -> {
			seen.add(s.getText());
			seen.add("listed " + listsALicence(s));
			WorkbenchFixture.press(WorkbenchFixture.button(s, "Add New License"));
			seen.add("listed " + listsALicence(s));
			WorkbenchFixture.press(WorkbenchFixture.button(s, "Close"));
		});
		new ShowLicenseDialogAction().run();
		assertEquals("[License Manager, listed false, listed false]", seen.toString());
		assertTrue(WorkbenchFixture.licenceWizardsClosed > wizards);
		assertFalse(LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui"));
	}
}
