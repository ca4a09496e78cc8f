/*
 * Holds the localized texts for the URL dialog resource panels as public static String fields. The
 * static block has Eclipse NLS load the named properties bundle and give each field the value
 * whose key equals the field name. For that to work, a field must keep its exact name, stay public
 * static and non-final, and have a matching key in the bundle. Code reads the fields directly, for
 * example CDropDownHistory_back as a tool tip.
 */
package com.tordarel.gui.dialog.url.resource.panel;

import org.eclipse.osgi.util.NLS;

public class DialogUrlResourcePanelMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.dialog.url.resource.panel.DialogUrlResourcePanelMessages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages("com.tordarel.gui.dialog.url.resource.panel.DialogUrlResourcePanelMessages", DialogUrlResourcePanelMessages.class); //$NON-NLS-1$
	}

	/**
	 * The private constructor keeps other classes from creating instances; only the static fields
	 * are used.
	 */
	private DialogUrlResourcePanelMessages() {
	}

	public static String CDropDownHistory_back;
	public static String CDropDownHistory_forward;

	public static String CDictionaryPanel_dictionaryEntry;
	public static String CDictionaryPanel_processingType;
	/**
	 * Used as a prefix: the dictionary panel appends the rejected address to this text when it
	 * throws.
	 */
	public static String CDictionaryPanel_wrongAddressSyntax;

	public static String CLocalSystemPanel_browse;
	public static String CLocalSystemPanel_localFiles;
	public static String CLocalSystemPanel_newFolder;
	public static String CLocalSystemPanel_parentDirectory;
	public static String CLocalSystemPanel_refresh;
	public static String CLocalSystemPanel_rootDirectory;

	public static String CPortPanel_input_port;
	public static String CPortPanel_output_port;
	public static String CPortPanel_processing_type_label;
	public static String CPortPanel_select_field_label;
	public static String CPortPanel_field_name;
	public static String CPortPanel_field_type;

	public static String CPortPanel_input_port_no_connection;
	public static String CPortPanel_output_port_no_connection;
	public static String CPortPanel_input_port_no_metadata;
	public static String CPortPanel_output_port_no_metadata;
	public static String CPortPanel_output_port_wrong_types;
	public static String CPortPanel_input_port_wrong_types;
	public static String CPortPanel_output_field_not_found;
	public static String CPortPanel_input_field_not_found;
	public static String CPortPanel_port_resource_name;

	public static String CRemotePanel_parentDir;
	public static String CRemotePanel_refresh;
	public static String CRemotePanel_rootDir;
	public static String CRemotePanel_remoteFiles;
	public static String CRemotePanel_serverURL;
	public static String CRemotePanel_createEditURL;

	public static String CWorkspacePanel_browse;
	public static String CWorkspacePanel_newFolder;
	public static String CWorkspacePanel_parentDirectory;
	public static String CWorkspacePanel_refresh;
	public static String CWorkspacePanel_rootDirectory;
	public static String CWorkspacePanel_workspaceView;
	
	public static String CResourceFolder_incorrectTabSwitchQuestion;
	public static String CResourceFolder_question;
	public static String CResourceFolder_duplicatePriorityValue;

}
