/*
 * Names the three wizard configurations and maps their labels back to constants.
 */
package com.tordarel.gui.plugin.connection;

/**
 * Possible configurations for connection wizard relative to a graph.
 */
public enum ConnectionPattern {
	
	INTERNAL("internal"),
	EXTERNAL("external"),
	INDISCRIMINATE("indiscriminate");

	private String label;
	
	private ConnectionPattern(String name) {
		this.label = name;
	}
	
	/**
	 * Labels match ignoring case, so "External" gives EXTERNAL; unmatched or null input returns
	 * null.
	 */
	public static ConnectionPattern fromString(String pattern) {
		for (ConnectionPattern connectionPattern : values()) {
			if (connectionPattern.label.equalsIgnoreCase(pattern)) {
				return connectionPattern;
			}
		}
		
		return null;
	}
	
}
