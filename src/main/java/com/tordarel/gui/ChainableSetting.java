package com.tordarel.gui;

/**
 * Represents an item which can be chained with a listener using the
 * {@link #setListener(XMLNodeModel)} method.
 */
public interface ChainableSetting {
	
	/**
	 * Sets the listener of this setting.
	 * 
	 * @param listener the listener, or <code>null</code>.
	 */
	void setListener(XMLNodeModel listener);

	/**
	 * @return <code>true</code> if the current element should be interactive.
	 */
	boolean isEnabled();

	/**
	 * @return The setting chained with the given listener.
	 * 
	 * @param attr
	 */
	ChainableSetting withListener(XMLNodeModel attr);

}
