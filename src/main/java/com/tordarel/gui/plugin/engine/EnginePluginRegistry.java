/*
 * Collects engine plugin entries, each a plugin directory plus its configuration element. From
 * them it derives repository locations, a semicolon-joined path string and resolved exported
 * plugin paths. Repositories are built once on the first getRepositories call and then cached, so
 * register must run before that call; plugins registered later never appear there. Each entry
 * reads its exportedPlugin children when it is registered.
 */
package com.tordarel.gui.plugin.engine;

import com.tordarel.gui.GuiPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.aldetec.plugin.PluginRepositoryLocation;

public class EnginePluginRegistry {

	/**
	 * Registration order is kept, and it is the order used by all three derived views.
	 */
	private static List<EnginePluginInfo> enginePlugins = new ArrayList<EnginePluginInfo>();
	
	/**
	 * Null until the first getRepositories call, then the cached result.
	 */
	private static List<PluginRepositoryLocation> repositories;
	
	private EnginePluginRegistry() {}
	
	public static void register(String pluginPath, IConfigurationElement ce) {
		enginePlugins.add(new EnginePluginInfo(pluginPath, ce));
	}
	
	public static List<PluginRepositoryLocation> getRepositories() {
		if (repositories == null) {
			
			List<PluginRepositoryLocation> newRepositories = new ArrayList<PluginRepositoryLocation>();
			
			for (EnginePluginInfo enginePlugin : enginePlugins) {
				ClassLoaderProvider provider;
				try {
					// A plugin whose classLoaderProvider cannot be created is reported on stderr
					// and left out, while the loop goes on with the rest.
					provider = (ClassLoaderProvider) enginePlugin.configElement.createExecutableExtension("classLoaderProvider");
					newRepositories.add(new PluginRepositoryLocation(new File(enginePlugin.pluginPath), provider.getClassLoader()));
				} catch (CoreException e) {
					System.err.println("Unable to load 'engine plugin' plugin (directory '" + enginePlugin.pluginPath + "') with reason:" + e.getMessage());
				} 
			}
			// Assigned only after the loop finishes, so the field goes from null straight to the
			// full list.
			repositories = newRepositories;
		}
		
		return repositories;
	}
	
	/**
	 * For registered paths a and b the result is "a;b"; with no plugins it is the empty string.
	 */
	public static String getPluginPaths() {
        StringBuilder ret = new StringBuilder();
        for (EnginePluginInfo enginePlugin : enginePlugins) {
            ret.append(enginePlugin.pluginPath).append(';');
        }
        // truncate final ';' separator
        ret.setLength(ret.length() > 0 ? ret.length() - 1 : 0);
        return ret.toString();
	}

    /**
     * Resolves canonical paths of all plugins exported by the registered "Engine plugins".
     */
    public static String[] getExportedPluginIds() {
        List<String> result = new ArrayList<String>();
        for (EnginePluginInfo enginePlugin : enginePlugins) {
            for (String exportedPluginId : enginePlugin.exportedPluginIds) {
                try {
                    // Each exported id is appended as a path segment under its plugin's directory
                    // and then made canonical: directory /p with id x yields the canonical form of
                    // /p/x. A failure is logged and only that entry is skipped.
                    result.add(new Path(enginePlugin.pluginPath).append(exportedPluginId).toFile().getCanonicalPath());
                } catch (Exception e) {
                    GuiPlugin.getGuiPlugin().getLog().log(new Status(IStatus.ERROR, GuiPlugin.getID(), "An exported plugin cannot be resolved.", e));
                }
            }
        }
        
        return result.toArray(new String[result.size()]);
    }
	
	/**
	 * Captures the plugin directory, its configuration element and the pluginId attribute of each
	 * exportedPlugin child.
	 */
	private static class EnginePluginInfo {
	    private String pluginPath;
	    private IConfigurationElement configElement;
	    private List<String> exportedPluginIds;

	    public EnginePluginInfo(String pluginPath, IConfigurationElement configElement) {
            super();
            this.pluginPath = pluginPath;
            this.configElement = configElement;
            
            exportedPluginIds = new ArrayList<String>();
            // Children are read once here, and an element with none gives an empty list.
            IConfigurationElement[] exportedPluginsCE = configElement.getChildren("exportedPlugin");
            for (IConfigurationElement exportedPluginCE : exportedPluginsCE) {
                exportedPluginIds.add(exportedPluginCE.getAttribute("pluginId"));
            }
        }
	}
}
