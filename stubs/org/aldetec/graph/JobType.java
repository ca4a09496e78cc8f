// Stand-in for the engine's JobType: the kind of job a file holds, told by its extension.
package org.aldetec.graph;

public enum JobType {
	ETL_GRAPH, JOBFLOW;

	public static JobType fromFileName(String fileName) {
		return fileName != null && fileName.endsWith(".jbf") ? JOBFLOW : ETL_GRAPH;
	}
}
