/*
 * Locates the license folder and the license file for the GUI plugin. getLicenseFolder prefers a
 * folder named by the tordarel.license.directory system property and otherwise falls back to a
 * subfolder of the platform configuration location named after the plugin id. getLicenseFile first
 * looks for license.dat in that configuration subfolder and then inside the bundle registered
 * under the license bundle id, logging each outcome to the plugin log. A static list holds string
 * resolver services, and getService hands out the first one registered or null when there is none.
 */
package com.tordarel.gui;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

public class LicenseLocator {

	/**
	 * Registration order matters: getService returns only the first resolver added.
	 */
	private static List<StringResolver> services = new ArrayList<StringResolver>();

	private static java.lang.String pluginId = "com.tordarel.gui";
	private static java.lang.String LICENSE_FILE_NAME = "license.dat";
	private static java.lang.String LICENSE_BUNDLE_ID = "com.tordarel.gui.license";

	public static void addService(StringResolver service) {
		services.add(service);
	}

	public static StringResolver getService() {
		if (services.size() > 0)
			return services.get(0);
		return null;
	}

	public static File getLicenseFolder() {
		// When the property is set it wins outright: a missing or non-directory path yields null,
		// logged at INFO level, rather than falling back to the configuration location.
		if (System.getProperty("tordarel.license.directory") != null) {
			File licenseFolder = new File(System.getProperty("tordarel.license.directory"));
			if (!licenseFolder.exists()) {
				IStatus status = new Status(IStatus.INFO, GuiPlugin.getID(),
						"License location does not exists: " + licenseFolder.getAbsolutePath());
				GuiPlugin.getDefault().getLog().log(status);
				return null;
			} else if (!licenseFolder.isDirectory()) {
				IStatus status = new Status(IStatus.INFO, GuiPlugin.getID(),
						"License location is not directory: " + licenseFolder.getAbsolutePath());
				GuiPlugin.getDefault().getLog().log(status);
				return null;
			}
			return licenseFolder;
		}
		Location configLocation = Platform.getConfigurationLocation();
		File licenseSubfolder = new File(new File(configLocation.getURL().getPath()), pluginId);
		return licenseSubfolder;
	}

	public static File getLicenseFile() {
		// Only the configuration subfolder is checked here; the system property read by
		// getLicenseFolder plays no part in this lookup.
		Location configLocation = Platform.getConfigurationLocation();
		try {
			File licenseSubfolder = new File(new File(configLocation.getURL().getPath()), pluginId);
			File licenseFile = new File(licenseSubfolder, LICENSE_FILE_NAME);
			if (licenseFile != null) {
				IStatus status = new Status(IStatus.INFO, GuiPlugin.getID(),
						"License file location: " + licenseFile.getAbsolutePath());
				GuiPlugin.getDefault().getLog().log(status);
			}
			if (licenseFile != null && licenseFile.exists()) {
				return licenseFile;
			} else {
				if (licenseFile != null) {
					IStatus status = new Status(IStatus.INFO, GuiPlugin.getID(),
							"License has not been found in location: " + licenseFile.getAbsolutePath());
					GuiPlugin.getDefault().getLog().log(status);
				}
			}
		} catch (Exception e) {
			// Any failure while building the path is logged, and the bundle lookup below still
			// runs.
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
					"License has not been found in configuration location with error: " + e.getMessage(), e);
			GuiPlugin.getDefault().getLog().log(status);
		}
		// next step is to search the license bundle
		Bundle pluginBundle = Platform.getBundle(LICENSE_BUNDLE_ID);

		if (pluginBundle != null) {
			URL entry;
			File file = null;
			try {
				entry = pluginBundle.getEntry(LICENSE_FILE_NAME);
				if (entry != null) {
					// toFileURL lets the entry be read as a plain File even when the bundle is
					// packed, because FileLocator extracts it when needed.
					URL url = FileLocator.toFileURL(entry);
					if (url != null) {
						file = new File(url.getPath());
					} else {
						return null;
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "No license file found.", e);
				GuiPlugin.getDefault().getLog().log(status);
				status = new Status(IStatus.ERROR, GuiPlugin.getID(), "No license file found in plugin.");
				GuiPlugin.getDefault().getLog().log(status);
				return null;
			}
			return file;
		}
		return null;
	}
}
