package com.tordarel.gui.plugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * GraphStartup facility - this class takes care about loading and calling startup listeners.
 * Call of a listener is assured by implementation of graphStarted, graphFinished and graphSaved
 * to which each registered listener will get referred.
 */
public class GraphStartupFacility {

	/* List of all registered startups */
	static List<IConfigurationElement> startupListeners = new ArrayList<IConfigurationElement>();
	
	/* Initialized startups */
	static GraphStartup[] startups;
	
	/**
	 * Initializes listeners.
	 */
	private static void loadListeners() {
		// Listeners are instantiated once on first event; registrations after that are ignored.
		if(startups == null) {
			int i = 0;
			GraphStartup[] newListenersClasses = new GraphStartup[startupListeners.size()];
			
			for (IConfigurationElement configurationElement : startupListeners) {
				try {
					// Failed instantiation leaves a null entry, skipped by every dispatch loop.
					newListenersClasses[i++] = (GraphStartup) configurationElement.createExecutableExtension("class");
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			startups = newListenersClasses;
		}
	}
	
	/**
	 * Calls all listeners' graphStarted
	 */
	public static void graphStarted(GraphStartup.RunType runType, String runConfigId, String filePath) {
		// Listeners receive the run configuration id as graphIdentifier and the file path as
		// graphRelativePath.
		loadListeners();
		
		for (GraphStartup graphStartup : startups) {
			if(graphStartup != null) graphStartup.graphStarted(runType, runConfigId, filePath);
		}
	}
	
	/**
	 * Calls all listeners' graphFinished
	 */
	public static void graphFinished(GraphStartup.RunType runType, String runConfigId, String filePath) {
		loadListeners();
		
		for (GraphStartup graphStartup : startups) {
			if(graphStartup != null) graphStartup.graphFinished(runType, runConfigId, filePath);
		}
	}
	
	/**
	 * Called on graph save
	 */
	public static void graphSaved() {
		loadListeners();
		
		for (GraphStartup graphStartup : startups) {
			if(graphStartup != null) graphStartup.graphSaved();
		}
	}
	
	public static void addGraphStartupListener(IConfigurationElement configurationElement) {
		startupListeners.add(configurationElement);
	}
}
