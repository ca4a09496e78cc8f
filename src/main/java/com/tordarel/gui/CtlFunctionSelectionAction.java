/*
 * Insert-function action bound to a CTL source viewer. It registers under a fixed id and, when the
 * base class asks for a dialog, opens a CtlFunctionSelectionDialog on the active shell for that
 * viewer.
 */
package com.tordarel.gui;

import org.eclipse.swt.widgets.Display;

public class CtlFunctionSelectionAction extends InsertFunctionAction {

	public static java.lang.String ACTION_ID = "com.tordarel.gui.editors.ctl.functionselection.CTL1FunctionSelectionAction";


	public CtlFunctionSelectionAction(CTLSourceViewer ctlSourceViewer) {
		super(ctlSourceViewer);
		setId(ACTION_ID);
	}

	/**
	 * The cast holds because the constructor hands the base class a CTLSourceViewer.
	 */
	private CTLSourceViewer getCtlSourceViewer() {
		return (CTLSourceViewer) getViewer();
	}

	@Override
	protected AbstractFunctionDialog createDialog() {
		return new CtlFunctionSelectionDialog(Display.getDefault().getActiveShell(), getCtlSourceViewer());
	}

}
