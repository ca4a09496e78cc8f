package com.tordarel.gui;

import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.plugin.engine.EnginePluginRegistry;
import com.tordarel.license.CloverProduct;
import com.tordarel.license.CloverProductVersion;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.aldetec.data.Defaults;
import org.aldetec.graph.runtime.EngineInitializer;
import org.aldetec.plugin.PluginRepositoryLocation;
import org.aldetec.plugin.Plugins;
import org.aldetec.util.file.FileUtils;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class GuiPlugin extends AbstractUIPlugin {

	// The major, minor and micro version number of the plug-in
	private static final int MAJOR_VERSION = 3;
	private static final int MINOR_VERSION = 4;
	private static final int MICRO_VERSION = 4;
	
	//version suffix
	private static final String versionSuffix = "P";
	
	/* Standard Clover Designer product ID. */
	public static final String PRODUCT_ID = "com.tordarel.gui";
	public static final String MAIN_FEATURE_ID = "com.tordarel.gui";

	// The shared instance
	private static GuiPlugin instance;
	
	private ResourceBundle resourceBundle;

	/**
	 * Constructor for GuiPlugin.
	 */
	public GuiPlugin() {
		instance = this;
		try {
			resourceBundle = ResourceBundle.getBundle("com.tordarel.gui.GuiPluginResources");
		} catch (MissingResourceException x) {
			resourceBundle = null;
		}
		
		// initialize default commonly used object from engine-lib
		Defaults.init();
	}

	/**
	 * Returns ID and version of this product.
	 * 
	 * @return ID and version of this product.
	 */
    public static CloverProduct getCloverProduct() {
    	CloverProduct product = new CloverProduct();
    	product.setProductId(PRODUCT_ID);
    	product.setProductVersion(new CloverProductVersion(MAJOR_VERSION, MINOR_VERSION, MICRO_VERSION));
    	return product;
    }
    
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		ExtensionLoader.loadAll();

		URL localURLForPath = getLocalURLForPath("lib/plugins");
		List<PluginRepositoryLocation> list = EnginePluginRegistry.getRepositories();
		
		// The bundled lib/plugins directory is added to the engine repositories and loaded with
		// this plugin's class loader.
		list.add(new PluginRepositoryLocation(FileUtils.convertUrlToFile(localURLForPath), GuiPlugin.class.getClassLoader()));
		
		// Simple class loading and forced activation are set before and after engine start, so all
		// engine plugins are ready before first use.
		Plugins.setSimpleClassLoading(true);
		
		EngineInitializer.initEngine(list.toArray(new PluginRepositoryLocation[list.size()]), null, null);
		EngineInitializer.forceActivateAllPlugins();
	}
	
	/**
	 * Starts the bundle without loading extensions or initializing the engine.
	 */
	public void startNoPlugins(BundleContext context) throws Exception {
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static GuiPlugin getDefault() {		
		return instance;
	}

	public URL getLocalURLForPath(String path) throws IOException {
		try {
			URL configURL = Platform.find(this.getBundle(), new Path(path));
			return Platform.asLocalURL(configURL);
		} catch (IOException e) {
			System.err.println(GuiPlugin.getID()+": Internal Error: Could not get local URL for "+path);
			throw e;
		}
	}
	
	public static String getID() {
		// Fails with NullPointerException if called before the plugin is constructed.
		return instance.getBundle().getSymbolicName(); 
	}

	public static GuiPlugin getGuiPlugin() {
		return instance;
	}
	
	public static String getVersion() {
		StringBuilder ret = new StringBuilder();
		ret.append(MAJOR_VERSION);
		ret.append(".");
		ret.append(MINOR_VERSION);
		ret.append(".");
		ret.append(MICRO_VERSION);
		// Adds the suffix as a fourth dotted part, giving "3.4.4.P" here.
		if (!"".equals(versionSuffix)) {
			ret.append(".");
			ret.append(versionSuffix);
		}

		return ret.toString();
	}
	
	public static int getMajorVersion() {
		return MAJOR_VERSION;
	}
	
	public static int getMinorVersion() {
		return MINOR_VERSION;
	}
	
	/**
	 * Logs the specified status to this plug-in's log.
	 * 
	 * @param status
	 *            status to log
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	/**
	 * Utility method with conventions
	 */
	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, GuiPlugin.getID(), 150, message, null));
	}

	/**
	 * Utility method with conventions
	 */
	public static void log(Throwable e) {
		if (e instanceof CoreException) {
			// For a CoreException the cause is logged rather than the exception, and the status
			// code is IStatus.ERROR instead of 150.
			log(new Status(IStatus.ERROR, GuiPlugin.getID(), IStatus.ERROR, e.getMessage(), e.getCause()));
		} else {
			log(new Status(IStatus.ERROR, GuiPlugin.getID(), 150, "Internal Error", e));
		}
	}
	
	/**
	 * Utility method with conventions.
	 * 
	 * @param message
	 *            a human-readable message, localized to the current locale
	 * @param exception
	 *            a low-level exception, or <code>null</code> if not applicable
	 */
	public static void logErrorMessage(String message, Throwable exception) {
		getGuiPlugin().getLog().log(
				new Status(IStatus.ERROR, getID(), message, exception));
	}
	
	public static void logWarning(String message, Throwable throwable) {
	    // With a null message the throwable's message is used, so message and throwable must not
	    // both be null.
	    getDefault().getLog().log(new Status(IStatus.WARNING, getID(), message == null ? throwable.getMessage() : message, throwable));
	}
}
