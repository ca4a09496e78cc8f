package com.tordarel.gui;

import com.tordarel.gui.model.ElementBase;

import java.util.List;

/**
 * Encapsulates a group of graph elements (<code>Phase</code>s, <code>Edge</code>s, etc.) that share the same
 * presentation properties. It can be used by views which need to distinguish between several (sub)groups
 * of elements from a single group (e.g. a single graph).
 * 
 * For instance, a graph outline may display the graph's phases, but only include edges and other items which
 * are within selected phases.
 */
public class ElementGroup {
	
	/**
	 * Pairs a display name with a list of elements; the list is stored as given, not copied.
	 */
	private String groupName;
	private List<? extends ElementBase> graphElements;
	
	public ElementGroup(String groupName, List<? extends ElementBase> graphElements) {
		this.groupName = groupName;
		this.graphElements = graphElements;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public List<? extends ElementBase> getGraphElements() {
		return graphElements;
	}
	
}
