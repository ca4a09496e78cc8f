/*
 * Callback that is told of a change by key, with a factory and the change text.
 */
package com.tordarel.gui;

public interface EditorExtension {

	public void notifyChange(FileComponentFactory manager, String key, String changes);
	
}
