/*
 * Localized texts for the heuristic flat-file import UI; NLS fills each public static String field
 * from the bundle named by BUNDLE_NAME, matching keys to field names.
 */
package com.tordarel.gui.editors.metadata.flat.heuristic;

import org.eclipse.osgi.util.NLS;

public class HeuristicMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.editors.metadata.flat.heuristic.HeuristicMessages"; //$NON-NLS-1$

	public static String ResourceUtil_URIError;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, HeuristicMessages.class);
	}

	/**
	 * These fields may follow the static block because they have no initializers that would
	 * overwrite the values NLS assigned.
	 */
	public static String FlatFileMetadataSelector_browse;
	public static String FlatFileMetadataSelector_encoding;
	public static String FlatFileMetadataSelector_fileDoesNotExist;
	public static String FlatFileMetadataSelector_fileLabel;
	public static String FlatFileMetadataSelector_fileNotSpecified;
	public static String FlatFileMetadataSelector_inputFile;
	public static String FlatFileMetadataSelector_options;
	public static String FlatFileMetadataSelector_readingSource;
	public static String FlatFileMetadataSelector_recordType;
	
	private HeuristicMessages() {
		// not called explicitly
	}
	
}
