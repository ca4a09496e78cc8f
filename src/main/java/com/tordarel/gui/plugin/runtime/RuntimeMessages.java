/*
 * Supplies the runtime package's user-facing strings from one resource bundle loaded at class
 * initialization. getString returns !key! for a missing key, while getFormattedString lets
 * MissingResourceException propagate and fills placeholders through MessageFormat.
 */
package com.tordarel.gui.plugin.runtime;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RuntimeMessages {
	private static final String BUNDLE_NAME = "com.tordarel.gui.plugin.runtime.RuntimeMessages";

	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private RuntimeMessages() {
	}

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String getFormattedString(String key, Object... args) {
	    return MessageFormat.format(bundle.getString(key), args);
	}
}
