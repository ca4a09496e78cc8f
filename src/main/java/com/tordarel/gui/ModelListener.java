/*
 * Single no-argument callback that implementations run on change notification.
 */
package com.tordarel.gui;

public interface ModelListener {
	public void onChange();
}
