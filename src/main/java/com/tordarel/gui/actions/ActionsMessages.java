/*
 * Holds the localized message strings of the actions package as public static fields, which
 * Eclipse NLS fills when the class is first loaded. The static initializer gives NLS the bundle
 * base name and this class, and NLS matches each field name to a key in that properties bundle.
 * Callers read the fields directly, often through NLS.bind to fill in placeholders.
 */
package com.tordarel.gui.actions;

import org.eclipse.osgi.util.NLS;

/**
 * Message bundle for actions package.
 * 
 */
public class ActionsMessages extends NLS {
	/**
	 * Base name of the properties bundle that NLS resolves, together with its locale variants; it
	 * must stay in step with the package and the file name of the bundle.
	 */
	private static final String bundleName = "com.tordarel.gui.actions.ActionsMessages";//$NON-NLS-1$

	/**
	 * The class is only a holder of static fields, so it is never instantiated.
	 */
	private ActionsMessages() {
		// Do not instantiate
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(bundleName, ActionsMessages.class);
	}

	/**
	 * Each field name must equal a key in the bundle exactly, because NLS assigns values by
	 * reflection on the field names; renaming a field without renaming its key breaks that lookup.
	 */
	public static String AddCloverNamespaceAction_AddNamespaceButtonLabel;

	public static String AddDBConnectionAction_addDBConnection,

	AddDBConnectionAction_connectionLinked, AddDBConnectionAction_databaseConnection, AddDBConnectionAction_alreadyLinked, AddDBConnectionAction_couldNotLink, AddDBConnectionAction_couldNotLinkDialogTitle, AddDBConnectionAction_createDBConnection, AddDBConnectionAction_createInternalConnection, AddDBConnectionAction_invalidDBConfigFile, AddDBConnectionAction_linkDBConnection, AddDBConnectionAction_linkedSharedConnection, AddDBConnectionAction_notaccessibleFileSelectQuestion, AddDBConnectionAction_notDBConfigFile, AddDBConnectionAction_question, AddDBConnectionAction_connectionPl, AddDBConnectionAction_connectionSg;

	public static String DeleteElementsAction_delete_metadata, DeleteElementsAction_Object_not_ElementBase_descendant;

	public static String EditDBConnectionAction_commandName, EditDBConnectionAction_name, EditDBConnectionAction_outOfSyncMessage, EditDBConnectionAction_synchronizationProblem, EditDBConnectionAction_tooltip;

	public static String EditDictionaryAction_commandLabel, EditDictionaryAction_deleteCommandLabel, 
		EditDictionaryAction_editDictActionName, EditDictionaryAction_editDictTooltip;

	/**
	 * The URL fields hold addresses as bundle text, so a localized bundle can change them without
	 * any code change.
	 */
	public static String FeedbackAction_Send_feedback, FeedbackAction_URL; 

	public static String ForumAction_name, ForumAction_URL; 

	public static String HomeAction_name, HomeAction_URL; 
	
	/**
	 * These are used as NLS.bind patterns, so their placeholders must match the arguments
	 * supplied: the file-doesn't-exist message gets two (display name, then property value), and
	 * most others get one.
	 */
	public static String OpenFileInEditorAction_file_doesnt_exist_message;
	public static String OpenFileInEditorAction_path_isnt_file_message;
	public static String OpenFileInEditorAction_cannot_open_dialog_property_empty_message;
	public static String OpenFileInEditorAction_cannot_open_dialog_title;
	public static String OpenFileInEditorAction_cannot_open_editor_message;
	public static String OpenFileInEditorAction_cannot_open_editor_title;
	public static String OpenFileInEditorAction_unknown_resource_message;
	
	public static String ViewDataComponentAction_cannotOpenMetadataFile, ViewDataComponentAction_connectorUndefined, ViewDataComponentAction_error, ViewDataComponentAction_errorTitle, ViewDataComponentAction_fileNotAvailable, ViewDataComponentAction_fileNotSpecified, ViewDataComponentAction_fileURLNotSet, ViewDataComponentAction_viewDataText, ViewDataComponentAction_viewDataTooltip;
	
	
}
