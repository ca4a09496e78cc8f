/*
 * Localised labels and messages for the dictionary table, loaded through Eclipse NLS. The static
 * initializer fills each public static String field from the properties bundle entry whose key
 * matches the field's name, so renaming a field needs the same key in the bundle.
 */
package com.tordarel.gui.editors.dictionary;

import org.eclipse.osgi.util.NLS;

public class EditorDicctionaryMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.editors.dictionary.editorDicctionaryMessages"; //$NON-NLS-1$

	public static String DictionaryViewer_addEntry;
	public static String DictionaryViewer_asInputColumn;
	public static String DictionaryViewer_asOutputColumn;
	public static String DictionaryViewer_contentTypeColumn;
	public static String DictionaryViewer_entryAlreadyExists;
	public static String DictionaryViewer_entryWitEnterednameAlreadyExists;
	public static String DictionaryViewer_errorAddingEntry;
	public static String DictionaryViewer_initValueColumn;
	public static String DictionaryViewer_nameColumn;
	public static String DictionaryViewer_removeEntry;
	public static String DictionaryViewer_typeColumn;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, EditorDicctionaryMessages.class);
	}

	/**
	 * The private constructor stops instances from being made, because the class only holds static
	 * fields.
	 */
	private EditorDicctionaryMessages() {
	}
}
