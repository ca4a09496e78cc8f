/*
 * Holds the resource browser's localized strings: the static block has NLS fill every public
 * static String field from the bundle named by BUNDLE_NAME, matching keys to field names, before
 * any field is read. The private constructor stops instances.
 */
package com.tordarel.gui.dialog.url.resource.browser;

import org.eclipse.osgi.util.NLS;

/** 
 * Messages which are used in the resource browser.
 * 
 *
 */
public class ResourceBrowserMessages extends NLS {

	/**
	 * Base name of a properties bundle in this class's package.
	 */
	private static final String BUNDLE_NAME = "com.tordarel.gui.dialog.url.resource.browser.ResourceBrowserMessages"; //$NON-NLS-1$
	/**
	 * Each field name must equal a bundle key exactly, including spellings such as
	 * DirectoryEdititngSupport; if a key is missing, NLS puts a placeholder message in the field
	 * instead of null.
	 */
	public static String CBrowserPanel_cannotCreateDirectory;
	public static String CBrowserPanel_cannotDeleteDirectory;
	public static String CBrowserPanel_fileNameLabel;
	public static String CBrowserPanel_dateLabel;
	public static String CBrowserPanel_sizeLabel;
	public static String CBrowserPanel_newFolder;
	public static String CBrowserPanel_itemNotFound;
	public static String CBrowserPanel_operationFailed;
	public static String CBrowserPanel_permissionDenied;
	public static String FileSizeLabelProvider_directoryLabel;
	public static String CBrowserPanel_directory;
	public static String CBrowserPanel_file;
	public static String DirectoryEdititngSupport_directory;
	public static String DirectoryEdititngSupport_file;
	public static String DirectoryEdititngSupport_failedToRename;
	public static String DirectoryEdititngSupport_operationFailed;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ResourceBrowserMessages.class);
	}

	private ResourceBrowserMessages() {
	}
}
