/*
 * Pairs the id read from a launched graph file with the launch configuration used, which
 * LocalCloverRuntime returns as null when none was generated.
 */
package com.tordarel.gui.plugin.runtime;

import org.eclipse.debug.core.ILaunchConfiguration;

public class GraphLaunchResult {
	
	private String graphID;
	private final ILaunchConfiguration config;
	
	public GraphLaunchResult(String graphID, ILaunchConfiguration config) {
		super();
		this.graphID = graphID;
		this.config = config;
	}

	public String getGraphID() {
		return graphID;
	}

	public ILaunchConfiguration getConfig() {
		return config;
	}

}
