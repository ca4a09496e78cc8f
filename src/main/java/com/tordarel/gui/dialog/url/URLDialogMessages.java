/*
 * Localized strings for the URL dialog: at class load NLS fills each public static String field
 * from the same-named key in the bundle, and the class is never instantiated.
 */
package com.tordarel.gui.dialog.url;

import org.eclipse.osgi.util.NLS;

/**
 * Accessing to properties for internationalization
 */
public class URLDialogMessages extends NLS {

    private static final String BUNDLE_NAME = "com.tordarel.gui.dialog.url.urlDialogMessages";
    
    public static String URLDialog_selectOnlyOneDirectory;
	public static String URLDialog_URLDialog;
	public static String URLDialog_view;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, URLDialogMessages.class);
    }
    
    private URLDialogMessages() {}
    
}
