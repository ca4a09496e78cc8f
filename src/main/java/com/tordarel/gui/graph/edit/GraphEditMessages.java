/*
 * Message holder filled by NLS: each public static String field gets the value of the same-named
 * key in the bundle when the class is initialised.
 */
package com.tordarel.gui.graph.edit;

import org.eclipse.osgi.util.NLS;

public class GraphEditMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.graph.edit.GraphEditMessages"; //$NON-NLS-1$
	public static String ETLComponentEditPart_componentHeader;
	public static String ETLComponentEditPart_replaceFileURL;
	public static String ETLComponentEditPart_replaceFileURLWith;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, GraphEditMessages.class);
	}

	/**
	 * Private so that only the static fields are used.
	 */
	private GraphEditMessages() {
	}
}
