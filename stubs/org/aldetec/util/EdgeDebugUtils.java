// Stand-in for the engine's EdgeDebugUtils: the name of an edge's debug data file.
package org.aldetec.util;

public class EdgeDebugUtils {

	public static String getDebugFileName(long runId, String edgeId) {
		return runId + "-" + edgeId + ".dbg";
	}
}
