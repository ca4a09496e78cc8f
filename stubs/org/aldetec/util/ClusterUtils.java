// Stand-in for the engine's ClusterUtils: tells cluster components (type prefix "CLUSTER_") apart.
package org.aldetec.util;

public class ClusterUtils {

	public static boolean isClusterComponent(String componentType) {
		return componentType.startsWith("CLUSTER_");
	}
}
