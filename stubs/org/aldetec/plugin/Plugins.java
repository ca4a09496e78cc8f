// Stand-in for the engine's Plugins: the engine's plug-in registry: keeps the repositories it is given; loads no engine plug-ins.
package org.aldetec.plugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Plugins {
	private static List<PluginRepositoryLocation> repositories = Collections.emptyList();
	private static final Map<String, PluginDescriptor> pluginDescriptors = new LinkedHashMap<String, PluginDescriptor>();
	private static boolean simpleClassLoading;

	public static synchronized void init(PluginRepositoryLocation[] locations) {
		repositories = locations == null ? Collections.<PluginRepositoryLocation>emptyList() : Arrays.asList(locations);
	}
	public static List<PluginRepositoryLocation> getRepositories() { return repositories; }
	/**
	 * Empty body in this stub, so nothing is activated and the map from getPluginDescriptors is
	 * never filled here, whatever init was given.
	 */
	public static void activateAllPlugins() { }
	public static Map<String, PluginDescriptor> getPluginDescriptors() { return pluginDescriptors; }
	public static void setSimpleClassLoading(boolean simple) { simpleClassLoading = simple; }
	public static boolean isSimpleClassLoading() { return simpleClassLoading; }
}
