/*
 * Holds the localized strings for this package; the static block has NLS fill each public static
 * String field from the named properties bundle by matching field names.
 */
package com.tordarel.gui.editors.tree.reader.validation;

import org.eclipse.osgi.util.NLS;

public class ValidationMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.editors.tree.reader.validation.ValidationMessages"; //$NON-NLS-1$
	public static String MappingValidator_ParentMetadataMissingExc;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ValidationMessages.class);
	}

	private ValidationMessages() {
	}
}
