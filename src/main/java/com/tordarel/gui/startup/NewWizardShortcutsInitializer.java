/*
 * Makes sure the ETL perspective shows the new-wizard shortcuts in WIZARD_SHORTCUT_IDS.
 * reloadNewWizardShortcuts queues a task through GraphEditor.asyncExec, and the task looks at the
 * active window's page. When that page shows the ETL perspective, the task records the required
 * IDs in the GUI plugin's preference store. It resets the perspective if any ID recorded for the
 * first time is missing from the page's shortcuts. An ID already in the preference is not returned
 * again, so it cannot cause another reset while the preference keeps it.
 */
package com.tordarel.gui.startup;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.aldetec.util.string.StringUtils;

/**
 * Resets the ETL perspective when required new wizard shortcuts, not yet recorded
 * in the preferences, are missing from it.
 */
public class NewWizardShortcutsInitializer {
	
	/**
	 * Stores the IDs already handled, joined with SEPARATOR.
	 */
	private static final String SHORTCUTS_PREF_KEY = "com.tordarel.gui.startup.StartupListener.NewWizardShortcuts";
	
	private static final String SEPARATOR = ";";
	
	private static final String[] WIZARD_SHORTCUT_IDS = { "com.tordarel.gui.jobflow.wizards.newjobflow",
			"com.tordarel.profiler.wizard" };
	
	private static final String ETL_PERSPECTIVE_ID = "com.tordarel.gui.perspective.ETLPerspective";
	
	public static void reloadNewWizardShortcuts() {
		GraphEditor.asyncExec(new Runnable() {

			public void run() {
				IWorkbenchWindow wnd = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (wnd != null) {
					
					IWorkbenchPage page = wnd.getActivePage();
					if (page != null) {
						IPerspectiveDescriptor perspective = page.getPerspective();
						if (perspective.getId().equals(ETL_PERSPECTIVE_ID)) {
							// Called before the page's shortcuts are checked, so IDs are recorded
							// even when no reset follows. Only IDs new in this call are compared
							// with the page.
							List<String> requiredShortcuts = applyRequiredShortcuts();
							
							List<String> pageShortcuts = Arrays.asList(page.getNewWizardShortcuts());
							for (String requiredShotrcut : requiredShortcuts) {
								if (!pageShortcuts.contains(requiredShotrcut)) {
									page.resetPerspective();
									break;
								}
							}
						}
					}
					
				}
			}
			
			/**
			 * Records the required shortcuts in the preferences.
			 * 
			 * @return shortcuts which were not recorded before
			 */
			private List<String> applyRequiredShortcuts() {
				AbstractUIPlugin plugin = GuiPlugin.getGuiPlugin();
				IPreferenceStore store = plugin.getPreferenceStore();
				
				String value = store
						.getString(SHORTCUTS_PREF_KEY);
				
				// Example: a stored value of "com.tordarel.gui.jobflow.wizards.newjobflow" leaves
				// only "com.tordarel.profiler.wizard" to return, and the stored value becomes both
				// IDs joined by ";". An empty value makes every required ID new.
				List<String> reloadedShortcuts = StringUtils.isEmpty(value) ? new ArrayList<String>()
						: Arrays.asList(value.split(SEPARATOR));
				
				List<String> shortcutsRequiredToReload = new ArrayList<String>(Arrays.asList(WIZARD_SHORTCUT_IDS));
				shortcutsRequiredToReload.removeAll(reloadedShortcuts);
				
				List<String> allShortcuts = new ArrayList<String>(reloadedShortcuts);
				allShortcuts.addAll(shortcutsRequiredToReload);
				store.setValue(SHORTCUTS_PREF_KEY, StringUtils.join(allShortcuts, SEPARATOR));
				
				return shortcutsRequiredToReload;
			}
			
		});
	}
}
