/*
 * Holds the shared identifier string for the open action.
 */
package com.tordarel.gui.actions;

public class OpenActionId {

	public static final String OPEN_ACTION_ID = "com.tordarel.gui.action.open";
	
}
