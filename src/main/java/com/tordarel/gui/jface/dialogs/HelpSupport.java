package com.tordarel.gui.jface.dialogs;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Class for help support.
 */
public class HelpSupport {
	/**
	 * Every help context ID starts with this prefix followed by a dot.
	 */
	private static final String DOCS_PREFIX="com.tordarel.gui.docs";
	

	/**
	 * @param control help context is set to the shell of this control instance
	 * @param dialogClass the help context ID is built from the specified class simple name
	 * @deprecated use the setHelp() method with different arguments
	 */
	@Deprecated
	public static void setHelp(Control control, Class<?> dialogClass) {
		setHelp(control, dialogClass.getSimpleName(), null);
	}

	/**
	 * @param control help context is set to the shell of this control instance
	 * @param subjectName the help context ID is built from the specified string
	 */
	public static void setHelp(Control control, String subjectName) {
		setHelp(control, subjectName, null);
	}

	/**
	 * @param control help context is set to the shell of this control instance
	 * @param dialogClass the help context ID is built from the specified class simple name
	 * @param detail the help context ID is built from the specified detail location string
	 * @deprecated use the setHelp() method with different arguments
	 */
	@Deprecated
	public static void setHelp(Control control, Class<?> dialogClass, String detail) {
		setHelp(control, dialogClass.getSimpleName(), detail);
	}

	/**
	 * @param control help context is set to the shell of this control instance
	 * @param subjectName the help context ID is built from the specified string
	 * @param location more specific location within the documentation the help context ID refers to
	 */
	public static void setHelp(Control control, String subjectName, String location) {
		// The location, when given, replaces the subject name rather than being added to it; for
		// example subjectName "X" and location "Y" give the prefix followed by ".Y".
		String contextId = DOCS_PREFIX + ".";
		contextId += location != null ? location : subjectName;
		IWorkbenchHelpSystem helpSystem = PlatformUI.getWorkbench().getHelpSystem();
		// Help is attached to the whole shell, so it applies to every control in the dialog and
		// not just the one that was passed in.
		helpSystem.setHelp(control.getShell(), contextId);
	}
}
