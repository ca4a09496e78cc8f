package com.tordarel.gui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

import com.tordarel.gui.model.descriptors.ExLongTypeDescriptorProvider;
import com.tordarel.gui.model.descriptors.TypeDescriptors;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.license.LicenseManager;

/**
 * The plug-in as its start sets it up for the classes the tests run, without the workbench: the activator
 * (its preferences in memory), the licence manager with no licence, and plugin.xml's "long" editor type.
 */
public class PluginFixture {

	/**
	 * Synchronized and idempotent: the first call sets up the plug-in and later calls return at
	 * once.
	 */
	public static synchronized void start() {
		if (GuiPlugin.getDefault() != null) return;
		// Preferences are kept in memory, so nothing is read from or written to disk.
		final IPreferenceStore store = new PreferenceStore();
		new GuiPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};
		ExtensionLoader.licenseManager = LicenseManager.getInstance();
		// Registers the editor type that plugin.xml would otherwise supply for "long".
		TypeDescriptors.addTypeDescriptorProvider("long", new ExLongTypeDescriptorProvider());
	}
}
