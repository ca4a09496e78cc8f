// Stand-in for the engine's PluginRepositoryLocation: a directory of engine plug-ins and the class loader to load them with.
package org.aldetec.plugin;

import java.io.File;

public class PluginRepositoryLocation {
	private final File location;
	private final ClassLoader classloader;

	public PluginRepositoryLocation(File location, ClassLoader classloader) {
		this.location = location;
		this.classloader = classloader;
	}
	public File getLocation() { return location; }
	public ClassLoader getClassloader() { return classloader; }
}
