/*
 * Target for text messages to the user, with an optional severity level.
 */
package com.tordarel.gui.wizard;

public interface MessageSink {
	int LEVEL_INFO = 1;
	int LEVEL_ERROR = 2;
	int LEVEL_WARNING = 3;
	
	void showMessage(String msg);
	void showMessage(String msg, int level);
}
