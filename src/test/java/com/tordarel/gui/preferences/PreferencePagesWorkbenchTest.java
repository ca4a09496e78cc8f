package com.tordarel.gui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.GraphNatureRegistry;
import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.CustomComponentRegistry;

/** Root page, custom component import and component visibility: each page from the Preferences dialog. */
public class PreferencePagesWorkbenchTest {

	/**
	 * This store is the plug-in's own and outlives each test, so each test reads the state before
	 * it acts or restores it afterwards.
	 */
	private static final IPreferenceStore STORE = GuiPlugin.getDefault().getPreferenceStore();

	/** Opens the Preferences dialog on the page, lets drive act on it, then Apply and Close. */
	private static void onPage(String page, Consumer<Composite> drive) {
		// The page id is the prefix plus the name, e.g.
		// "com.tordarel.gui.preferences.RootPreferencePage".
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(WorkbenchFixture.shell(), "com.tordarel.gui.preferences." + page, null, null);
		// Without this, open() would wait for the dialog to close and the test could not drive it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			drive.accept(dialog.getShell());
			WorkbenchFixture.press(WorkbenchFixture.button(dialog.getShell(), "Apply and Close"));
		} finally {
			// Apply and Close already disposes the shell, so the dialog is closed here only when
			// drive failed first.
			if (dialog.getShell() != null) dialog.close();
		}
	}

	@Test
	public void rootPageStoresTheComponentIconSetting() {
		boolean before = STORE.getBoolean(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_COMPONENT_ICON);
		onPage("RootPreferencePage", page -> {
			Button icon = WorkbenchFixture.button(page, "Show the component icon");
			// SWT sends no event for setSelection, so the press below is what the page hears.
			icon.setSelection(!icon.getSelection());
			WorkbenchFixture.press(icon);
		});
		assertEquals(!before, STORE.getBoolean(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_COMPONENT_ICON));
	}

	@Test
	public void customComponentsAreImportedFromAFile() throws Exception {
		File xml = File.createTempFile("components", ".xml");
		Files.write(xml.toPath(), ("<ETLComponentList><ETLComponent type='MY_READER' name='My reader' className='a.B' category='readers'>"
				+ "<properties/></ETLComponent></ETLComponentList>").getBytes("UTF-8"));
		onPage("ComponentsPreferencePage", page -> {
			// The path field is told apart from the other Text controls by its parent having more
			// than three children.
			WorkbenchFixture.find(page, Text.class).stream().filter(t -> t.getParent().getChildren().length > 3).findFirst().get()
					.setText(xml.getPath());
			WorkbenchFixture.press(WorkbenchFixture.button(page, "Import"));
			// Imported components are listed as "name - className".
			assertEquals("My reader - a.B", WorkbenchFixture.find(page, List.class).get(0).getItem(0));
		});
		assertNotNull(CustomComponentRegistry.getInstance().getComponent("MY_READER"));
	}

	@Test
	public void componentVisibilityIsStoredPerNature() {
		// Deselect All hides every component, TRASH among them, in every nature.
		onPage("ComponentsListPreferencePage", page -> WorkbenchFixture.press(WorkbenchFixture.button(page, "Deselect All")));
		assertTrue(STORE.getString("invisibleComponents"), STORE.getString("invisibleComponents").contains("TRASH"));
		assertTrue(GraphNatureRegistry.getInstance().getNatures().stream().noneMatch(ComponentRegistry.getInstance().getDescriptor("TRASH")::isVisible));
		// Select All brings TRASH back, so later tests see the default visibility.
		onPage("ComponentsListPreferencePage", page -> WorkbenchFixture.press(WorkbenchFixture.button(page, "Select All")));
		assertTrue(STORE.getString("invisibleComponents"), !STORE.getString("invisibleComponents").contains("TRASH"));
	}
}
