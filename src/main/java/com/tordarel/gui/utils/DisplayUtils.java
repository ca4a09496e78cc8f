package com.tordarel.gui.utils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Running code on the workbench's display (UI) thread.
 */
public class DisplayUtils {

	public static Display getDisplay() {
		return DisplayHelper.getDisplay();
	}

	public static Shell getActiveShell() {
		return DisplayHelper.getActiveShell();
	}

	public static void runSync(Runnable runnable) {
		DisplayHelper.runSync(runnable);
	}

	public static void runAsync(Runnable runnable) {
		DisplayHelper.runAsync(runnable);
	}

	public static void asyncExec(Runnable runnable) {
		// Returns at once; the runnable runs later on the UI thread.
		getDisplay().asyncExec(runnable);
	}

	/** Runs at once when called on the UI thread, otherwise waits until the UI thread has run it. */
	public static void runInUIThread(Runnable runnable) {
		// A non-null current display means this thread is a UI thread, so the runnable runs
		// directly.
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			getDisplay().syncExec(runnable);
		}
	}
}
