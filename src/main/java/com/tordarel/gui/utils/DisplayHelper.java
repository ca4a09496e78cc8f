/*
 * Runs code on the SWT UI thread and finds a Display or Shell to use, falling back step by step
 * when the workbench or the current thread has none.
 */
package com.tordarel.gui.utils;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DisplayHelper {

	/**
	 * Blocks until the task has run on the UI thread. The result or Exception comes back through
	 * one-element arrays and is rethrown on the calling thread; an Error is wrapped in a
	 * RuntimeException.
	 */
	public static <T> T callOnDisplay(final Callable<T> task) throws Exception {
		final Object[] value = new Object[1];
		final Exception[] error = new Exception[1];

		getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					value[0] = task.call();
				} catch (ThreadDeath td) {
					// unhandleable, since anyone could catch it
					throw td;
				} catch (Exception e) {
					error[0] = e;
				} catch (Error e) {
					error[0] = new RuntimeException(e);
				}
			}
		});

		if (error[0] != null)
			throw error[0];

		return (T) value[0];
	}

	public static void runSync(Runnable runnable) {
		// Skips the runnable entirely when the workbench is not running.
		if (PlatformUI.isWorkbenchRunning())
			getDisplay().syncExec(runnable);
	}

	public static void runAsync(Runnable runnable) {
		if (PlatformUI.isWorkbenchRunning())
			getDisplay().asyncExec(runnable);
	}

	public static Display getDisplay() {
		Display display = Display.getCurrent();
		//may be null if outside the UI thread
		if (display == null && PlatformUI.isWorkbenchRunning()) {
			display = PlatformUI.getWorkbench().getDisplay();
		}
		display = display != null ? display : Display.getDefault();

		return display;
	}
	
	public static Shell getActiveShell() {
		Shell shell = null;

		try {
			shell = Display.getDefault().getActiveShell();
		} catch (Exception ignore) {
		}

		try {
			if (shell == null) {
				IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (activeWindow != null) {
					shell = activeWindow.getShell();
				}
			}
		} catch (Exception ignore) {
		}

		// Last resort: the shell of the first workbench window that has one, else null.
		if (shell == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			for (int i = 0; shell == null && i < windows.length; i++) {
				shell = windows[i].getShell();
			}
		}

		return shell;
	}
	
}
