/*
 * Help-menu style action that opens the feedback URL from ActionsMessages in the homepage browser,
 * using its own ID and the feedback icon from this plugin.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;

public class FeedbackAction extends OpenUrlAction {

	private static final String ICON_PATH = "icons/feedback.png";

	private static final String ACTION_ID = "TORDAREL_HOMEPAGE_ACTION";

	private static final String BROWSER_ID = "com.tordarel.gui.browser.homepage";

	private static final String URL = ActionsMessages.FeedbackAction_URL;
	
	public FeedbackAction() {
		super(ActionsMessages.FeedbackAction_Send_feedback, ACTION_ID, BROWSER_ID, URL);
        setImageDescriptor(GuiPlugin.imageDescriptorFromPlugin(GuiPlugin.getID(), ICON_PATH));
	}
	
}
