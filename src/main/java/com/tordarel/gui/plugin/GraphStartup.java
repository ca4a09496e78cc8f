package com.tordarel.gui.plugin;

/**
 * Implementors of this interface can register listener for graph start/stop events.
 */
public interface GraphStartup {

	public enum RunType {
		LOCAL, REMOTE;

		/**
		 * Returns a copy so callers cannot alter the shared constant order.
		 */
		public static RunType[] copyValues() {
			return values().clone();
		}

		public static RunType fromString(String value) {
			// Name must match exactly; an unknown name throws IllegalArgumentException and null
			// throws NullPointerException.
			return Enum.valueOf(RunType.class, value);
		}
	}

	/**
	 * Called on graph start
	 * @param graphRelativePath Relative path to a graph
	 */
	public void graphStarted(RunType runType, String graphIdentifier, String graphRelativePath);

	/**
	 * Called on graph finish
	 * @param graphRelativePath Relative path to a graph
	 */
	public void graphFinished(RunType runType, String graphIdentifier, String graphRelativePath);
	
	/**
	 * Called on graph save
	 */
	public void graphSaved();
}
