// Stand-in for the engine's Result: how a graph or node run ended.
package org.aldetec.graph;

public enum Result {
	N_A, READY, RUNNING, FINISHED_OK, ERROR, ABORTED;
}
