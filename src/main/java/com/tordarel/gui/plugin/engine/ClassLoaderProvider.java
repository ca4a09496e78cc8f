/*
 * Contract for supplying a class loader, which EnginePluginRegistry instantiates per engine
 * plugin.
 */
package com.tordarel.gui.plugin.engine;

public interface ClassLoaderProvider {
	public ClassLoader getClassLoader();
}
