package com.tordarel.gui;

/**
 * Becomes enabled once the current level of the node reaches the maximum level.
 */
public class AbsoluteDepthTerminationCondition implements ChainableSetting {

	private int maximumLevel;
	private int currentLevel;
	
	public AbsoluteDepthTerminationCondition(int maximumLevel) {
		this.currentLevel = 0;
		this.maximumLevel = maximumLevel;
	}

	/**
	 * The depth limit is the root level plus the relative depth; for example root 2 and depth 3
	 * give a limit of 5.
	 */
	public AbsoluteDepthTerminationCondition(int rootLevel, RelativeDepthTerminationCondition relativeDepthCondition) {
		this(rootLevel + relativeDepthCondition.getMaximumDepth());
	}

	/**
	 * Takes the level of the given node as the current level.
	 */
	@Override
	public void setListener(XMLNodeModel node) {
		this.currentLevel = node.getLevel();
	}


	/**
	 * @return true when {@link #currentLevel} is at least the {@link #maximumLevel}. 
	 */
	@Override
	public boolean isEnabled() {
		return currentLevel >= maximumLevel;
	}
	
	/**
	 * Always returns this setting.
	 */
	@Override
	public ChainableSetting withListener(XMLNodeModel node) {
		// Returns the same instance, so all nodes share one currentLevel, the one set last.
		return this;
	}
	
	@Override
	public String toString() {
		return "AbsoluteDepthTerminationCondition [currentLevel=" + currentLevel + ", maximumLevel=" + maximumLevel + "]";
	}

}
