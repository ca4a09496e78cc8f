package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.CtlSourceEditor;

import org.eclipse.swt.widgets.Display;

/**
 * Action which opens the CTL function selection dialog for a CTL source viewer.
 */
public class CtlFunctionSelectionAction2 extends InsertFunctionAction {

    /** Function selection action id. */
    public static String FUNCTION_SELECTION_ACTION_ID = "com.tordarel.gui.editors.ctl.functionselection.CTL2FunctionSelectionAction";

    /**
     * Constructs the action for the given CTL source viewer.
     */
    public CtlFunctionSelectionAction2(CtlSourceEditor ctlSourceViewer) {
        // The viewer given here is the one getSourceViewer casts back to CtlSourceEditor.
        super(ctlSourceViewer);
        setId(FUNCTION_SELECTION_ACTION_ID);
    }

    /**
     * Returns CTL code editor.
     * 
     * @return the CTL source viewer
     */
    private CtlSourceEditor getSourceViewer() {
        return (CtlSourceEditor) getViewer();
    }

	@Override
	protected AbstractFunctionDialog createDialog() {
		// The dialog opens on the active shell of the default display and inserts into this
		// action's editor.
		return new CtlFunctionsDialog( Display.getDefault().getActiveShell(), getSourceViewer() );
	}
}
