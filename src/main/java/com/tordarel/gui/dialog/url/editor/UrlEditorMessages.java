/*
 * Exposes the URL editor dialog's user-visible texts as public static String fields, filled once
 * when the class is first loaded. Eclipse NLS matches each field name to a key in the properties
 * bundle named by BUNDLE_NAME and assigns the translated text to it. Callers read the fields
 * directly, such as UrlEditorMessages.RemoteBasic_host, so no instance is ever needed.
 */
package com.tordarel.gui.dialog.url.editor;

import org.eclipse.osgi.util.NLS;

public class UrlEditorMessages extends NLS {
	/**
	 * Base name of the properties bundle that NLS resolves on the class path, with the locale
	 * suffix applied at lookup. It must stay in step with the package and file name of that
	 * bundle, or the fields below are not filled from it.
	 */
	private static final String BUNDLE_NAME = "com.tordarel.gui.dialog.url.editor.UrlEditorMessages"; //$NON-NLS-1$
	
	/**
	 * Each field name is a lookup key, so renaming a field without renaming its key in the
	 * properties file leaves that field without its translated text.
	 */
	public static String RemoteServer_connection;
	public static String RemoteServer_basic;
	public static String RemoteServer_proxy;
	public static String RemoteServer_info;
    public static String RemoteServer_connectionValid;
    public static String RemoteServer_connectionCancelled;
    public static String RemoteServer_parameters;

	public static String URLEditDialog_urlSetting;
	public static String URLEditDialog_editUrl;
	public static String URLEditDialog_editUrlDialog;
	public static String URLEditDialog_errorMessage;
	public static String URLEditDialog_question;
	public static String URLEditDialog_validDataQuestion;
	/**
	 * The key spelling is kept exactly as written, since it must match the properties file.
	 */
	public static String URLEditDialog_calidate;

	public static String RemoteBasic_connection;
	public static String RemoteBasic_protocol;
	public static String RemoteBasic_host;
	public static String RemoteBasic_port;
	public static String RemoteBasic_username;
	public static String RemoteBasic_path;
	public static String RemoteBasic_password;
	public static String RemoteBasic_protocolNotValid;
	public static String RemoteBasic_hostNameNotValid;
	public static String RemoteBasic_portNotANumber;
	public static String RemoteBasic_portValueOutOfRange;
	public static String RemoteBasic_anonymous;

	public static String RemoteProxy_proxy;
	public static String RemoteProxy_proxyProtocolNotValid;
	public static String RemoteProxy_proxyHosNameNotValid;
	public static String RemoteProxy_portNotANumber;
	public static String RemoteProxy_portValueNotValid;
	public static String RemoteProxy_proxyType;
	public static String RemoteProxy_proxyHost;
	public static String RemoteProxy_proxyUsername;
	public static String RemoteProxy_proxyPort;
	public static String RemoteProxy_proxyPwd;

	public static String LocalBasic_url;
    public static String LocalBasic_malformedUrl;
	public static String LocalBasic_urlLabel;

	public static String LocalFileControl_info;
	public static String LocalFileControl_validFile;
	public static String LocalFileControl_basic;
	public static String LocalFileControl_connection;

	public static String CSavedSessionPanel_savedSessions;
	public static String CSavedSessionPanel_load;
	public static String CSavedSessionPanel_save;
	public static String CSavedSessionPanel_delete;
	
	public static String RemoteHttpProperty_name;
	public static String RemoteHttpProperty_value;
    public static String RemoteHttpProperty_spacedValue;
	public static String RemoteHttpProperty_propertyName;
	public static String RemoteHttpProperty_addProperty;
	public static String RemoteHttpProperty_removeSelectedProperty;
	public static String RemoteHttpProperty_removeAllProperties;
	public static String RemoteHttpProperty_movePropertyUp;
	public static String RemoteHttpProperty_movePropertyDown;
	public static String RemoteHttpProperty_urlParameters;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, UrlEditorMessages.class);
	}

	/**
	 * Private, so no instance can be made; every use goes through the static fields.
	 */
	private UrlEditorMessages() {
	}

}
