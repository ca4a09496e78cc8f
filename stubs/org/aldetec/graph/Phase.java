// Stand-in for the engine's Phase: a phase of a graph: a number and its nodes.
package org.aldetec.graph;

import java.util.ArrayList;
import java.util.List;

public class Phase {
	private final int number;
	private final List<Node> nodes = new ArrayList<Node>();

	public Phase(int number) { this.number = number; }
	public int getPhaseNum() { return number; }
	public List<Node> getNodes() { return nodes; }
	public void addNode(Node node) { nodes.add(node); }
	public void addAllNodes(List<Node> nodes) { this.nodes.addAll(nodes); }
}
