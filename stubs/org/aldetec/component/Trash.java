// Stand-in for the engine's Trash: the Trash component, which drops its input; no engine runs it.
package org.aldetec.component;

import org.aldetec.graph.Node;

public class Trash extends Node {
	public Trash(String id) { super(id); }
	public String getType() { return "TRASH"; }
}
