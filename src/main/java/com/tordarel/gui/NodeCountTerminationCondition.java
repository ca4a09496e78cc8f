/*
 * Counts the nodes reported through setListener and reports itself enabled once that count passes
 * the maximum given at construction.
 */
package com.tordarel.gui;

/**
 * Defines a single termination condition based on the number of nodes encountered.
 */
public class NodeCountTerminationCondition implements ChainableSetting {

	private int currentCount = 0;
	private int maximumCount = 1;
	
	public NodeCountTerminationCondition(int maximumCount) {
		this.maximumCount = maximumCount;
	}

	@Override
	public void setListener(XMLNodeModel node) {
		currentCount++;
		
	}

	@Override
	public boolean isEnabled() {
		// Strictly greater: with maximumCount 2 this turns true only on the third call to
		// setListener.
		return currentCount > maximumCount;
	}

	@Override
	public ChainableSetting withListener(XMLNodeModel node) {
		// Gives a fresh condition with the same limit and a zero count; the passed node is not
		// counted.
		return new NodeCountTerminationCondition(maximumCount);
	}

	@Override
	public String toString() {
		return "NodeCountTerminationCondition [currentCount=" + currentCount
				+ ", maximumCount=" + maximumCount + "]";
	}

}
