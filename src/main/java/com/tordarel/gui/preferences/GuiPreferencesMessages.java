/*
 * Exposes the localized texts of the preference pages and the visibility editor as public static
 * String fields. When the class is first loaded, its static block asks NLS to read the bundle
 * named by BUNDLE_NAME and assign each key's text to the field of the same name, so renaming a
 * field means renaming its key too. Callers only read the fields; no instance is ever created.
 */
package com.tordarel.gui.preferences;

import org.eclipse.osgi.util.NLS;

public class GuiPreferencesMessages extends NLS {

	/**
	 * Base name of the properties bundle, resolved along the class's package path; the NON-NLS
	 * marker flags the literal as not needing translation.
	 */
	private static final String BUNDLE_NAME = "com.tordarel.gui.preferences.GuiPreferencesMessages"; //$NON-NLS-1$

	public static String ComponentsListPreferencePage_componentList;
	public static String ComponentsListPreferencePage_componentsForPalette;
	public static String ComponentsPreferencePage_closeEditorsUpdatePalette;
	public static String ComponentsPreferencePage_customComponentEditor;
	public static String ComponentsPreferencePage_delete;
	public static String ComponentsPreferencePage_deleteAll;
	public static String ComponentsPreferencePage_import;
	public static String ComponentsPreferencePage_importNewComponent;
	public static String ComponentsVisibilityEditor_component;
	public static String ComponentsVisibilityEditor_deselectAll;
	/**
	 * Used as a MessageFormat pattern whose first argument receives the preference key.
	 */
	public static String ComponentsVisibilityEditor_parsingPreferencesFailed;
	public static String ComponentsVisibilityEditor_restartEditorToApply;
	public static String ComponentsVisibilityEditor_selectAll;
	public static String RootPreferencePage_always;
	public static String RootPreferencePage_appearance;
	public static String RootPreferencePage_autoResizeComponent;
	public static String RootPreferencePage_cloverEngine;
	public static String RootPreferencePage_checkGraphConfiguration;
	public static String RootPreferencePage_debugFolder;
	public static String RootPreferencePage_displayDefaultComponentDesc;
	public static String RootPreferencePage_edgeDebugTemp;
	public static String RootPreferencePage_engineLocation;
	public static String RootPreferencePage_generateComponentIDfromName;
	public static String RootPreferencePage_openEdgeContextMenu;
	public static String RootPreferencePage_mainPreferencesTitle;
	public static String RootPreferencePage_never;
	public static String RootPreferencePage_pluginsLocation;
	public static String RootPreferencePage_prompt;
	public static String RootPreferencePage_routeEdgesToAvoidOverlap;
	public static String RootPreferencePage_showComponentBg;
	public static String RootPreferencePage_showComponentDesc;
	public static String RootPreferencePage_showComponentIcon;
	public static String RootPreferencePage_showRichTooltips;
	public static String RootPreferencePage_useAnotherDebugFolder;
	public static String RootPreferencePage_useAnotherPluginsLocation;

	public static String RootPreferencePage_switchedToPreferredPerspective;

	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, GuiPreferencesMessages.class);
	}

	/**
	 * Private so no instance can be made; only the static fields are used.
	 */
	private GuiPreferencesMessages() {
	}
}
