package com.tordarel.gui.utils;

import com.tordarel.gui.GuiPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.ExceptionUtils;

/**
 * Utility class for easily displaying errors to the user.
 */
public class ErrorDialogs {
	/**
	 * Captured once when the class loads.
	 */
	private final static String pluginId = GuiPlugin.getID();
	
	/**
	 * Opens an error dialog with the specified title and message.
	 * 
	 * <p>To be used from UI threads ONLY.
	 * <p>The throwable is described by {@link Throwable#getMessage()} (unless it is null or empty, in which case {@link Throwable#toString()} is used).
	 * @param parentShell
	 * @param dialogTitle
	 * @param message
	 * @param t
	 */
	public static void showErrorDialog(Shell parentShell, String dialogTitle, String message, Throwable t) {
		showErrorDialogDetailed(parentShell, dialogTitle, message, t, false);
	}

	/**
	 * Opens an error dialog with the specified title and message.
	 * 
	 * <p>To be used from UI threads ONLY.
	 * @param parentShell
	 * @param dialogTitle
	 * @param message
	 * @param t
	 * @param includeExceptionName if true, {@link Throwable#toString()} is used as a description.
	 * if false, just {@link Throwable#getMessage()} is used (unless it is null, in which case we fall back to {@link Throwable#toString()} anyway)
	 */
	public static void showErrorDialogDetailed(Shell parentShell, String dialogTitle, String message, Throwable t,
			boolean includeExceptionName) {
		// Opens a modal dialog, so it must be called on the UI thread.
		ErrorDialog.openError(parentShell, dialogTitle, message, createStatus(t, includeExceptionName));
	}

	/**
	 * Create an IStatus with a severity of ERROR and generate its description according to {@link #describeThrowable(Throwable, boolean)}.
	 * @param t
	 * @param includeExceptionName
	 * @return
	 */
	private static IStatus createStatus(Throwable t, boolean includeExceptionName) {
		return createSeverityStatus(IStatus.ERROR, t, includeExceptionName);
	}
	
	/**
	 * Create an IStatus with a severity specified by parameter <code>severity</code> and generate its description according to {@link #describeThrowable(Throwable, boolean)}.
	 * If the throwable has a cause, a child IStatus of the same severity is added for each throwable in the cause chain.
	 * @param t
	 * @param includeExceptionName
	 * @return
	 */
	public static IStatus createSeverityStatus(int severity, Throwable t, boolean includeExceptionName) {
		if (t == null) {
			// A null throwable gives a status of the requested severity with a null message.
			return new Status(severity, pluginId, null);
		} else if (t.getCause() == null) {
			return new Status(severity, pluginId, describeThrowable(t, includeExceptionName));
		} else {
			// The root has INFO severity, but a MultiStatus takes the highest severity of its
			// children, so the dialog still shows the requested one. Causes are added flat, one
			// child per link: A caused by B caused by C gives root "A" with children "Caused by:
			// B" and "Caused by: C".
			MultiStatus info = new MultiStatus(pluginId, IStatus.INFO, describeThrowable(t, includeExceptionName), null);
			do {
				t = t.getCause();
				if (t != null) {
					// IStatus.INFO is passed here as the status code, not as the severity.
					info.add(new Status(severity, pluginId, IStatus.INFO, "Caused by: " + describeThrowable(t,
							includeExceptionName), null));
				}
			} while (t != null);
			return info;
		}
	}
	/**
	 * If {@link Throwable#getMessage()} value is null or an empty string, a call to {@link Throwable#toString()} is returned.
	 * Otherwise, either {@link Throwable#toString()} or {@link Throwable#getMessage()} is returned, based on the value of <code>includeExceptionName</code>.
	 * @param t
	 * @param includeExceptionName
	 * @return
	 */
	private static String describeThrowable(Throwable t, boolean includeExceptionName) {
		// A null or empty message falls back to toString(), which includes the class name, so the
		// description is never empty.
		if (t.getMessage() == null || t.getMessage().isEmpty()) {
			return t.toString();
		} else {
			return includeExceptionName ? t.toString() : t.getMessage();
		}
	}
	
	/**
	 * Creates an IStatus of type ERROR from the supplied exception.
	 * If the exception is not null, details are taken from its message and a stack trace is included. 
	 * @param exception
	 * @return
	 */
	public static IStatus createStatusWithStackTrace(String message, Throwable exception){
		if(exception == null){
			return new Status(IStatus.ERROR, pluginId, null);
		} else {
			// The root holds the combined message, and its single ERROR child carries the stack
			// trace as text. The throwable itself is not attached to either status.
			MultiStatus rootStatus = new MultiStatus(pluginId, IStatus.INFO, ExceptionUtils.getMessage(message, exception), null);
			rootStatus.add(new Status(IStatus.ERROR, pluginId, ExceptionUtils.stackTraceToString(exception), null));
			return rootStatus;
		}
	}
}
