/*
 * Holds the model package's localized strings, which the static block has NLS load from the named
 * bundle into the public static fields.
 */
package com.tordarel.gui.model;

import org.eclipse.osgi.util.NLS;

/**
 * Messages library for model module.
 *  
 *
 */
public class ModelMessages extends NLS {
	private static final java.lang.String BUNDLE_NAME = "com.tordarel.gui.model.ModelMessages";

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ModelMessages.class);
	}

	private ModelMessages() {
	}

	/**
	 * NLS fills this from the bundle key of the same name, so a rename must match the key.
	 */
	public static java.lang.String external_db_unavailable;
	
}
