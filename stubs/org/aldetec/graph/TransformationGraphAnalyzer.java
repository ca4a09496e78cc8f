// Stand-in for the engine's TransformationGraphAnalyzer: graph analysis before a run.
package org.aldetec.graph;

import org.aldetec.exception.GraphConfigurationException;

public class TransformationGraphAnalyzer {
	public static void disableNodesInPhases(TransformationGraph graph) throws GraphConfigurationException {
		for (Phase phase : graph.getPhases()) {
			phase.getNodes().removeIf(n -> !"enabled".equals(n.getEnabled()));
		}
	}
}
