/*
 * Message holder whose public static String fields NLS fills at class load from the bundle named
 * below, matching keys to field names; the private constructor blocks instances.
 */
package com.tordarel.gui.wizard.dict;

import org.eclipse.osgi.util.NLS;

public class WizardDictionaryMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.wizard.dict.wizardDictionaryMessages"; //$NON-NLS-1$

	public static String DictionaryPage_dictionaryTitle;
	public static String DictionaryPage_editDictionary;

	public static String DictionaryPage_emptyName;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, WizardDictionaryMessages.class);
	}

	private WizardDictionaryMessages() {
	}
	
}
