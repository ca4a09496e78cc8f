/*
 * Action that opens the forum URL from ActionsMessages in a dedicated forum browser, using the
 * forum icon loaded from this plugin.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;

public class ForumAction extends OpenUrlAction {
	
	private static final String ICON_PATH = "icons/forum.png";

	private static final String ACTION_ID = "TORDAREL_FORUM_ACTION";

	private static final String BROWSER_ID = "com.tordarel.gui.browser.forum";

	private static final String URL = ActionsMessages.ForumAction_URL;
	
	public ForumAction() {
		super(ActionsMessages.ForumAction_name, ACTION_ID, BROWSER_ID, URL);
        setImageDescriptor(GuiPlugin.imageDescriptorFromPlugin(GuiPlugin.getID(), ICON_PATH));
	}

}
