/*
 * Holds the preference keys of the plug-in and fills in their default values in the plug-in
 * preference store. As an AbstractPreferenceInitializer it has initializeDefaultPreferences, which
 * just calls the static initDefaultsPluginPreferences. The static store field is read from
 * GuiPlugin once, when the class loads, and every static getter and setter here shares it.
 * getStore also works out the default for the invisible-components key from the component registry
 * each time it is called. getCloverEngineLocation reads through getStore, so that default is
 * refreshed before the engine path is read.
 */
package com.tordarel.gui.preferences;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.ComponentRegistry;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Constants used in plug-in preference page.
 */
public class PluginPreferencesConstants extends AbstractPreferenceInitializer {

	/**
	 * Boolean key; RootPreferencePage ties it to the checkbox that turns the debug folder editor
	 * on or off.
	 */
	public static final String ROOT_ALTERNATE_DEBUG_PATH= "rootAlternateDebugPath";

	public static final String ROOT_DEBUG_PATH="rootDebugPath";
	
	public static final String ROOT_APPEARANCE_SHOW_COMPONENT_ICON="rootAppearanceShowComponentIcon";

	public static final String ROOT_APPEARANCE_SHOW_COMPONENT_BACKGROUND="rootAppearanceShowComponentBackground";
	
	public static final String ROOT_APPEARANCE_AUTO_RESIZE_COMPONENTS="rootAppearanceAutoResizeComponents";

	public static final String ROOT_APPEARANCE_SHOW_COMPONENT_DESCRIPTION="rootAppearanceShowComponentDescription";

	/**
	 * if true, component description will be automatically generated for components without specified description.
	 */
	public static final String ROOT_APPEARANCE_CREATE_DEFAULT_COMPONENT_DESCRIPTION="rootAppearanceCreateDefaultDescription";
	
	public static final String ROOT_APPEARANCE_SHOW_ADVANCED_EDITOR_TOOLTIPS="rootAppearanceShowAdvancedEditorTooltips";
	
	public static final String ROOT_ROUTE_COLLISION_AVOIDANCE="rootRouteCollisionAvoidance";

	public static final String ROOT_GENERATE_COMPONENT_ID="generateComponentID";
	
	public static final String ROOT_OPEN_EDGE_CONTEXT_MENU="openEdgeContextMenu";
	
	public static final String ROOT_ENGINE_LOCATION="rootEngineLocation";
	
	public static final String ROOT_PLUGINS_LOCATION="rootPluginsLocation";

    public static final String ROOT_CHECK_GRAPH_CONFIGURATION = "rootCheckGraphConfiguration";
    
    public static final String ROOT_LOGGING_PORT="rootLoggingPort";

    public static final String ROOT_JMX_PORT="rootJmxPort";

	public static final String COMPONENTS_FILE="componentsFile";
	
	/**
	 * Its default is not set in initDefaultsPluginPreferences; getStore builds it from the
	 * registered components when it is called.
	 */
	public static final String INVISIBLE_COMPONENTS="invisibleComponents";
	
	public static final String SWITCH_GRAPH_NATURE_PERSPECTIVE = "switchGraphNaturePerspective";
	
	/**
	 * Shared by all static accessors; it is fixed when the class loads, so GuiPlugin must already
	 * have its default instance by then.
	 */
	public static final IPreferenceStore store = GuiPlugin.getDefault().getPreferenceStore();
	
	/**
	 * Only these keys get explicit defaults; keys left out here, such as the engine, plugins and
	 * debug paths, fall back to the store's built-in defaults.
	 */
	public static void initDefaultsPluginPreferences() {
		store.setDefault(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_COMPONENT_ICON, true);
		store.setDefault(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_COMPONENT_BACKGROUND, true);
		store.setDefault(PluginPreferencesConstants.ROOT_APPEARANCE_AUTO_RESIZE_COMPONENTS, true);
		store.setDefault(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_COMPONENT_DESCRIPTION, true);
		store.setDefault(PluginPreferencesConstants.ROOT_APPEARANCE_CREATE_DEFAULT_COMPONENT_DESCRIPTION, true);
		store.setDefault(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_ADVANCED_EDITOR_TOOLTIPS, true);
		store.setDefault(PluginPreferencesConstants.ROOT_ROUTE_COLLISION_AVOIDANCE, false);
		store.setDefault(PluginPreferencesConstants.ROOT_GENERATE_COMPONENT_ID, true);
		store.setDefault(PluginPreferencesConstants.ROOT_OPEN_EDGE_CONTEXT_MENU, true);
		store.setDefault(PluginPreferencesConstants.ROOT_CHECK_GRAPH_CONFIGURATION, true);
		// The two ports default to 0; getLoggingPort and getJmxPort return that value until a port
		// is stored.
		store.setDefault(PluginPreferencesConstants.ROOT_LOGGING_PORT, 0);
		store.setDefault(PluginPreferencesConstants.ROOT_JMX_PORT, 0);
		// The default is the PROMPT constant, one of the three values offered by the radio group
		// on RootPreferencePage.
		store.setDefault(PluginPreferencesConstants.SWITCH_GRAPH_NATURE_PERSPECTIVE, MessageDialogWithToggle.PROMPT);
    }

	/**
	 * The registry can only give the full component list at run time, so this default is
	 * recomputed on every call rather than set in initDefaultsPluginPreferences;
	 * buildPreferenceValue is passed the whole list and true.
	 */
	public static IPreferenceStore getStore(){
		List<ETLComponentDescriptor> components = ComponentRegistry.getInstance().getAllComponents();
		// change default value so it can use the store
        store.setDefault(PluginPreferencesConstants.INVISIBLE_COMPONENTS, ComponentsVisibilityEditor.buildPreferenceValue(components, true));

		// Asks GuiPlugin for the store again instead of returning the cached field.
		return GuiPlugin.getDefault().getPreferenceStore();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		// Both this framework hook and any direct static call run the same defaults code.
		initDefaultsPluginPreferences();
	}
	
	/**
	 * Sets logging port.
	 */
	public static void setLoggingPort(int port) {
        store.setValue(ROOT_LOGGING_PORT, port);
    }
    
    /**
     * Returns logging port
     */
    public static int getLoggingPort() {
        // The store's getInt gives the stored value, or the default of 0 when nothing is stored.
        return store.getInt(ROOT_LOGGING_PORT);
    }
    
	/**
	 * Sets JMX port.
	 */
	public static void setJmxPort(int port) {
        store.setValue(ROOT_JMX_PORT, port);
    }
    
    /**
     * Returns JMX port
     */
    public static int getJmxPort() {
        return store.getInt(ROOT_JMX_PORT);
    }
    
	/**
	 * Returns path to the engine lib folder.
	 */
	public static String getCloverEngineLocation() throws IOException {
		// Goes through getStore, so the invisible-components default is refreshed as a side effect
		// of this lookup.
		String engineLocation = PluginPreferencesConstants.getStore().getString(PluginPreferencesConstants.ROOT_ENGINE_LOCATION);
		// With no engine location configured, the result falls back to the plug-in's own lib
		// folder.
		if (StringUtils.isEmpty(engineLocation)) {
			// path to engine not set, use local Designer lib path  
			URL url = GuiPlugin.getGuiPlugin().getLocalURLForPath("lib"); //$NON-NLS-1$
			// Only the path part of the URL is returned, so the caller gets a plain path string
			// instead of a URL.
			engineLocation = url.getPath();
		}
		return engineLocation;
	}
}
