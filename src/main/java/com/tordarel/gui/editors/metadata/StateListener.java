package com.tordarel.gui.editors.metadata;

/**
 * An interface for listening to state changes
 * 
 */
public interface StateListener {

	/**
	 * Invoked when a state is changed
	 */
	public void onStateChanged();
}
