package com.tordarel.gui;

import com.tordarel.gui.model.ETLGraph;

/**
 * Validates a graph model.
 */
public interface GraphValidator {

	/**
	 * Validate a given graph.
	 */
	public void visitGraph(ETLGraph model);

}
