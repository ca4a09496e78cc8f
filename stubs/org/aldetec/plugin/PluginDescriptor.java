// Stand-in for the engine's PluginDescriptor: an engine plug-in: its id and libraries.
package org.aldetec.plugin;

import java.net.URL;

public class PluginDescriptor {
	private final String id;
	private final URL[] libraryURLs;

	public PluginDescriptor(String id, URL[] libraryURLs) {
		this.id = id;
		this.libraryURLs = libraryURLs;
	}
	public String getId() { return id; }
	public URL[] getLibraryURLs() { return libraryURLs; }
}
