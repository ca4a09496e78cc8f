/*
 * Finds the About action through the extension registry, as the workbench would, then runs it and
 * reads the dialog it opens. Because the dialog blocks in its own event loop, the check is queued
 * before the action runs, collects the dialog's label texts into a list, and closes the dialog so
 * run returns. The assertion reads that list afterwards.
 */
package com.tordarel.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** The plug-in's menu (its action set) holds the About action, which opens the About dialog with the product's version. */
public class AboutCloverActionWorkbenchTest {

	/**
	 * Collects label texts depth first; a Label is not a Composite, so at most one of the two
	 * branches applies to any control.
	 */
	private static void labels(Control control, List<String> texts) {
		if (control instanceof Label) texts.add(((Label) control).getText());
		if (control instanceof Composite) for (Control child : ((Composite) control).getChildren()) labels(child, texts);
	}

	@Test
	public void aboutActionOfTheMenuOpensTheAboutDialog() throws Exception {
		// Stays null if no action set names the class, and then init fails with a
		// NullPointerException, which fails the test.
		IWorkbenchWindowActionDelegate about = null;
		for (IConfigurationElement actionSet : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.actionSets")) {
			for (IConfigurationElement action : actionSet.getChildren("action")) {
				if (AboutCloverAction.class.getName().equals(action.getAttribute("class"))) {
					assertEquals("com.tordarel.gui.actionSet", actionSet.getAttribute("id"));
					// Creating the delegate through the extension checks that the class attribute
					// can actually be instantiated by the platform.
					about = (IWorkbenchWindowActionDelegate) action.createExecutableExtension("class");
				}
			}
		}
		final List<String> seen = new ArrayList<String>();
		// getCurrent is non-null only on the UI thread, where the runner runs the tests.
		final Display display = Display.getCurrent();
		// Queued before run because run does not return until the modal dialog closes; the
		// dialog's event loop is what executes this runnable.
		display.asyncExec(new Runnable() { // runs in the dialog's event loop: reads the dialog and closes it
			public void run() {
				for (Shell shell : display.getShells()) {
					// The dialog is told from other shells by its title alone.
					if (shell.getText().equals("About " + ProductCustomization.getDesignerProductName())) {
						labels(shell, seen);
						shell.close();
					}
				}
			}
		});
		about.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		about.run(null);
		// Expects one label whose text is exactly the product name, a space and the plug-in
		// version.
		assertTrue(seen.toString(), seen.contains(ProductCustomization.getDesignerProductName() + " " + GuiPlugin.getVersion()));
	}
}
