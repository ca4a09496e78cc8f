/*
 * Callback that receives a message when something is locked or unlocked.
 */
package com.tordarel.gui.jface;

public interface TextCallback {

	public void onLocked(String message);
	
	public void onUnlocked(String message);
	
}
