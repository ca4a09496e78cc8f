/*
 * Depth limit measured from a starting node. withListener turns it into an absolute limit by
 * adding that node's level. setListener records a node's level, and isEnabled reports whether that
 * level has reached the maximum.
 */
package com.tordarel.gui;

public class RelativeDepthTerminationCondition implements ChainableSetting {
	private int currentDepth = 0;
	private int maximumDepth = 1;
	
	public RelativeDepthTerminationCondition(int maximumDepth) {
		this.maximumDepth = maximumDepth;
	}
	
	@Override
	public void setListener(XMLNodeModel node) {
		this.currentDepth = node.getLevel();
	}

	@Override
	public boolean isEnabled() {
		return currentDepth >= maximumDepth;
	}

	public int getMaximumDepth() {
		return maximumDepth;
	}
	
	@Override
	public ChainableSetting withListener(XMLNodeModel node) {
		// For example, a maximum of 2 applied at a node on level 3 yields an absolute limit of 5.
		return new AbsoluteDepthTerminationCondition(maximumDepth + node.getLevel());
	}

	@Override
	public java.lang.String toString() {
		return "RelativeDepthTerminationCondition [currentDepth=" + currentDepth + ", maximumDepth=" + maximumDepth
				+ "]";
	}
}
