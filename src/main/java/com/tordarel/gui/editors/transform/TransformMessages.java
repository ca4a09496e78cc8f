/*
 * Looks up localized UI strings in a resource bundle that is loaded once when the class
 * initialises. A missing key returns the key wrapped in exclamation marks instead of throwing.
 */
package com.tordarel.gui.editors.transform;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TransformMessages {
	private static final String BUNDLE_NAME = "com.tordarel.gui.editors.transform.TransformMessages"; //$NON-NLS-1$

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Static access only.
	 */
	private TransformMessages() {
	}

	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A char plus a String concatenates, so a missing key "x" returns "!x!".
			return '!' + key + '!';
		}
	}
}
