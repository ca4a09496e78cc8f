package com.tordarel.gui.perspective;

import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPageLayout;

/**
 * The perspective the plug-in opens its graphs in; its views are placed by the perspective
 * extensions of plugin.xml.
 */
public class ETLPerspective implements IPerspectiveFactory {

	/**
	 * Adds nothing; the views come only from the perspective extensions.
	 */
	public void createInitialLayout(IPageLayout layout) {
	}
}
