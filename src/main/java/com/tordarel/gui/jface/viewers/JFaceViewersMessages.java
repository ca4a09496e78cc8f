/*
 * Holds localized texts as public static String fields, which NLS fills by field name from the
 * bundle named in BUNDLE_NAME when the class loads.
 */
package com.tordarel.gui.jface.viewers;

import org.eclipse.osgi.util.NLS;

public class JFaceViewersMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.jface.viewers.JFaceViewersMessages"; //$NON-NLS-1$

	public static String HashJoinKeyCellEditor_error_label;
	public static String HashJoinKeyCellEditor_error_no_master_connector_message;
	public static String HashJoinKeyCellEditor_error_no_metadata_message;
	public static String HashJoinKeyCellEditor_error_no_slave_connector_message;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, JFaceViewersMessages.class);
	}

	/**
	 * Only the static fields are used, so the class is never instantiated.
	 */
	private JFaceViewersMessages() {
	}
	
}
