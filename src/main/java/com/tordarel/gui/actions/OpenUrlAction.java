/*
 * Opens a stored URL in an external browser obtained from the workbench's browser support, either
 * as a plain JFace action or as a workbench window action delegate. run creates the browser,
 * parses the URL, opens it and then puts the intro into standby. A failing step reports through an
 * error dialog and returns early, so each later step runs only if the earlier ones succeeded.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.intro.IIntroManager;

/**
 * Action that opens a given url in a web browser.
 * 
 */
public class OpenUrlAction extends Action implements IWorkbenchWindowActionDelegate {

	/**
	 * The id is passed to browser creation, and both convenience constructors leave it null.
	 */
	private final String browserId;
	private final String url;

	public OpenUrlAction(String text, String id, String browserId, String url) {
		super();
		
		this.browserId = browserId; 
		this.url = url;
		
		setText(text);
		setId(id);
	}

	public OpenUrlAction(String text, URL url) {
		// The URL is kept as a string and is parsed again on each run.
		this(text, null, null, url.toString());
	}

	public OpenUrlAction(String text, String url) throws MalformedURLException {
		// Parsing here makes a malformed string fail at construction with MalformedURLException
		// instead of later in run.
		this(text, new URL(url));
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWebBrowser browser;
		try {
			// open as an external browser
			browser = workbench.getBrowserSupport().createBrowser(
					IWorkbenchBrowserSupport.AS_EXTERNAL, browserId, null,
					null);
		} catch (PartInitException e) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
					"Cannot open URL: " + e.getMessage(), e);
			ErrorDialog.openError(Display.getDefault().getActiveShell(),
					"Error", null, status);
			return;
		}

		URL parsedUrl;
		try {
			// Only the four-argument constructor stores a string that has not been parsed yet, so
			// malformed values from it are caught here.
			parsedUrl = new URL(url);
		} catch (MalformedURLException e1) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
					"Invalid URL: " + url, e1);
			ErrorDialog.openError(Display.getDefault().getActiveShell(),
					"Error", null, status);
			return;
		}

		try {
			browser.openURL(parsedUrl);
		} catch (PartInitException e2) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
					"Cannot open URL: " + e2.getMessage(), e2);
			ErrorDialog.openError(Display.getDefault().getActiveShell(),
					"Error", null, status);
			return;
		}
		// This is reached only after the page has opened. The intro part is then switched to its
		// standby state.
		IIntroManager introManager = PlatformUI.getWorkbench().getIntroManager();
		introManager.setIntroStandby(introManager.getIntro(), true);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) { }

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() { }

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) { }

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// The delegate entry point ignores its IAction argument and runs the same logic as the
		// plain action.
		run();
	}
}
