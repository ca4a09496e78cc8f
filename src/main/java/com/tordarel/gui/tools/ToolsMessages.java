/*
 * Holds localized strings for the component selection dialogs. The static block has NLS fill each
 * public static field from the entry of the same name in the ToolsMessages properties bundle.
 */
package com.tordarel.gui.tools;

import org.eclipse.osgi.util.NLS;

public class ToolsMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tordarel.gui.tools.ToolsMessages"; //$NON-NLS-1$
	
	public static String ComponentSelectionDialog_findComponents;
	public static String ComponentSelectionDialog_otherMatchingComponent;
	public static String ComponentSelectionDialog_phase;
	public static String ComponentSelectionDialog_searchComponentLabel;
	public static String ComponentTypeSelectionDialog_AddComponent;
	public static String ComponentTypeSelectionDialog_OtherComponents;
	public static String ComponentTypeSelectionDialog_SearchInComponent;
	public static String ComponentTypeSelectionDialog_ViewPaletteComponents;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ToolsMessages.class);
	}

	/**
	 * No instances are made; callers read the static fields directly.
	 */
	private ToolsMessages() {
	}
}
