/*
 * Turns failures from URL browsing into dialogs for the user. showMessage picks the headline by
 * exception type, often prefixed with the text of a URLMessageEnum, and shows the exception's
 * message as the error detail. openInformation shows plain info messages.
 */
package com.tordarel.gui.dialog.url;

import com.tordarel.gui.dialog.url.exception.ProtocolNotSupportedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import sun.net.ftp.FtpLoginException;

/**
 * URL dialog messages utils
 */
public class URLMessageUtils {

	private static final String PLUGIN_ID = "URLDialog";
	private static final String ERROR_TITLE = "Error";
	private static final String INFO_TITLE = "Info";
	private static final String FILE_NOT_FOUND_SUFFIX = " because file or directory was not found.";

	/**
	 * Each constant's text is its message plus its detail; the detail lives on the shared
	 * constant, so setDetail changes the text for every later use of that constant.
	 */
	public enum URLMessageEnum {
		BROWSER("The URL could not be reached"),
		CONNECTION("Could not connect to "),
		FILE_VALIDATION("Validation failed. File or directory not found.");

		String message;
		String detail;

		
		URLMessageEnum(String display) {
			message = display;
			detail = "";
		}

		public void setDetail(String sDetail) {
			detail = sDetail;
		}

		@Override
		public String toString() {
			return message + detail;
		};
	}

	public static void showMessage(Shell shell, Throwable t, URLMessageEnum messageEnum) {
		// Unwraps one level so the type checks below see the real cause.
		if (t instanceof InvocationTargetException) {
			t = ((InvocationTargetException) t).getTargetException();
		}

		if (t instanceof ProtocolNotSupportedException) {
			openInformation(shell, "Browsing '"
					+ ((ProtocolNotSupportedException) t).getProtocol() + "' protocol is not supported.");
		} else if (t instanceof FileNotFoundException) {
			String mainMessage = messageEnum.toString();
			if (messageEnum == URLMessageEnum.CONNECTION) {
				mainMessage += " - probably wrong protocol (file).";
			} else if (messageEnum == URLMessageEnum.BROWSER) {
				// Example: with BROWSER the headline reads "The URL could not be reached because
				// file or directory was not found."
				mainMessage += FILE_NOT_FOUND_SUFFIX;
			} else if (messageEnum == URLMessageEnum.FILE_VALIDATION) {
				// The validation text is already complete, so nothing is added.
				;
			}
			
			ErrorDialog.openError(shell, ERROR_TITLE, mainMessage, new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage()));
		} else if (t instanceof UnknownHostException) {
			ErrorDialog.openError(shell, ERROR_TITLE, messageEnum + " - unknown host exception.", new Status(
					IStatus.ERROR, PLUGIN_ID, t.getMessage()));
		} else if (t instanceof FtpLoginException) {
			ErrorDialog.openError(shell, ERROR_TITLE, messageEnum + " - wrong login.",
					new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage()));
		} else if (t instanceof MalformedURLException) {
			// Uses fixed text and ignores the message enum.
			ErrorDialog.openError(shell, ERROR_TITLE, "Parse error caused by an incorrect URL.", new Status(
					IStatus.ERROR, PLUGIN_ID, t.getMessage()));
		} else if (t instanceof IOException) {
			ErrorDialog.openError(shell, ERROR_TITLE, messageEnum.toString(), new Status(IStatus.ERROR, PLUGIN_ID, t
					.getMessage()));
		} else {
			ErrorDialog.openError(shell, ERROR_TITLE, messageEnum.toString(), new Status(IStatus.ERROR, PLUGIN_ID, t
					.getMessage()));
		}
	}

	public static void openInformation(Shell parent, String message) {
		MessageDialog.openInformation(parent, INFO_TITLE, message);
	}

}
