package com.tordarel.gui.editors.query;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.sql.ResultSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Used to display first results of excecuted SQL query in grid data view modal dialog.
 */
public class GridViewDataDialog2 extends Dialog {

	private static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("GridViewDataDialog.ErrorTitle", "Data view error" );
	private static final TextResource INIT_ERROR_MESSAGE = GraphEditor.getResources().createText("GridViewDataDialog.InitErrorMessage", "Initialization of grid data view failed." );

	private String dialogTitle;
	private Button okButton;

	/** SQL query results. */
	private ResultSet resultSet;

    /**
     * Create Modal dialog window.
     *
     * @param parentShell
     * @param dialogTitle Title of modal dialog window.
     * @param resultSet SQL query results.
     */
    public GridViewDataDialog2(Shell parentShell, String dialogTitle, ResultSet resultSet) {
        super(parentShell);
        // Adds resize and maximize to the default shell style so a wide result grid can be
        // enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
        this.dialogTitle = dialogTitle;
        this.resultSet = resultSet;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
    }

    /**
     * Set title of modal dialog.
     * @param shell Set title of this shell.
     */
    @Override
    protected void configureShell(Shell shell) {

        super.configureShell(shell);
        // A null title keeps the default shell text.
        if (dialogTitle != null) shell.setText(dialogTitle);
    }

    /**
     * Create Ok button for dialog window to set default button.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, made the default button; there is no Cancel.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
    
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// The viewer reads the result set in its constructor, so the cursor is advanced here, up
		// to 100 rows, when the dialog area is built.
		GridViewer viewer = new GridViewer(resultSet);
        Control viewerControl = viewer.createControl(composite);
        // The composite from the superclass uses a GridLayout, so FILL_BOTH lets the grid grow
        // with the dialog.
        viewerControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		applyDialogFont(composite);
		
		return composite;
	}

    protected Button getOkButton() {
        return okButton;
    }
}
