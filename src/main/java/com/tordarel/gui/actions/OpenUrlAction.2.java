package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 *
 * Action that opens an external browser window given an URL.
 *
 */

public class OpenUrlAction extends Action {

	private final URL url;

	public OpenUrlAction(String text, URL url) {
		super(text);
		this.url = url;
	}

	public OpenUrlAction(String text, String url) throws MalformedURLException {
		this(text, new URL(url));
	}

	public void run() {
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
		
		try {
			// Failures are only logged. The user gets no dialog.
			support.getExternalBrowser().openURL(url);
		} catch (Exception e) {
			GuiPlugin.logErrorMessage("Failed to open url: " + url, e);
		}
	}
}
