package com.tordarel.gui.hadoop.plugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.tordarel.gui.hadoop";
    public static final String PLUGIN_SHORT_NAME = "tordarel.gui.hadoop";

	private static Activator instance;
	
	/**
	 * The constructor
	 */
	public Activator() {
		// The static instance is set by the framework's construction of the plug-in and cleared in
		// stop, so getDefault returns null outside the plug-in's active lifetime.
		instance = this;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// Cleared after super.stop so the shared instance stays available during shutdown.
		instance = null;
	}

	/**
	 * Same as getDefault.
	 */
	public static Activator getInstance() {
		return instance;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

}
