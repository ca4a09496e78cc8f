/*
 * Holds the localized strings for the editors package; the static block makes NLS fill each public
 * static String field from the bundle entry of the same name.
 */
package com.tordarel.gui.editors;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.editors.messages"; //$NON-NLS-1$

	/**
	 * Private because only the static fields are ever used.
	 */
	private Messages() {}

    public static String MultiPageGraphEditor_CannotLoadPage;
    public static String MultiPageGraphEditor_CannotOpenCTLEditor;
    public static String MultiPageGraphEditor_CannotSavePage;
    public static String MultiPageGraphEditor_resource_out_of_sync;
    public static String CouldNotOpenGraphEditor;
    public static String Error;        
    public static String GraphTabText;     
    public static String CouldNotOpenSourceEditor;
    public static String SourceTabText;
    
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
