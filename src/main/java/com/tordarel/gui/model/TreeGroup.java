package com.tordarel.gui.model;

import java.util.Objects;

/**
 * A node of the graph outline tree that groups the graph's elements of one kind
 * ("component", "metadata", ...); "externParameter" groups the parameters of one file (the value).
 */
public class TreeGroup {

	private final ETLGraph graph;
	private final String type;
	private final String value;

	public TreeGroup(ETLGraph graph, String type) {
		this(graph, type, null);
	}

	public TreeGroup(ETLGraph graph, String type, String value) {
		this.graph = graph;
		this.type = type;
		this.value = value;
	}

	public ETLGraph getGraph() {
		return graph;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		// The type must not be null: switching on a null String throws NullPointerException, and
		// so does equals.
		switch (type) {
		case "component": return "Components";
		case "metadata": return "Metadata";
		case "note": return "Notes";
		case "connection": return "Connections";
		case "parameter": return "Parameters";
		case "sequence": return "Sequences";
		case "lookupTable": return "Lookup tables";
		case "dictionary": return "Dictionary";
		// Other types, such as externParameter, are labelled by their value, which may be null.
		default: return value;
		}
	}

	/** Equal groups keep their outline tree items when the tree is refreshed. */
	@Override
	public boolean equals(Object o) {
		// Graphs are compared by identity, so the same kind of group in two graphs stays distinct.
		return o instanceof TreeGroup && ((TreeGroup) o).graph == graph && type.equals(((TreeGroup) o).type)
				&& Objects.equals(value, ((TreeGroup) o).value);
	}

	@Override
	public int hashCode() {
		// The graph is left out of the hash; equal groups still hash alike, since they share type
		// and value.
		return Objects.hash(type, value);
	}
}
