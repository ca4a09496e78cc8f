/*
 * Holds localized texts for the database metadata wizard; the static block fills each public
 * static String field from the resource bundle named by BUNDLE_NAME, matching keys to field names.
 */
package com.tordarel.gui.wizard.metadata.db;

import org.eclipse.osgi.util.NLS;

public class WizardMetadataDBMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.wizard.metadata.db.WizardMetadataDBMessages"; //$NON-NLS-1$
	public static String DBMetadataWizard_connectionError;
	public static String DBMetadataWizard_datasourceNotSupported;
	public static String DBMetadataWizard_failedToLoadProperties;
	public static String DBMetadataWizard_unableToExtablishDbConnection;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, WizardMetadataDBMessages.class);
	}

	private WizardMetadataDBMessages() {
	}
}
