/*
 * Passes a name, action id, page id and URL from ActionsMessages to OpenUrlAction to open the home
 * page, and adds an icon loaded from this plugin.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;

public class HomeAction extends OpenUrlAction {

	private static final String iconPath = "icons/tordarel.gif";
	private static final String actionId = "TORDAREL_HOMEPAGE_ACTION";
	private static final String homepageId = "com.tordarel.gui.browser.homepage";
	private static final String homepageUrl = ActionsMessages.HomeAction_URL;

	public HomeAction() {
		super(ActionsMessages.HomeAction_name, actionId, homepageId, homepageUrl);
		setImageDescriptor(GuiPlugin.imageDescriptorFromPlugin(GuiPlugin.getID(), iconPath));
	}
}
