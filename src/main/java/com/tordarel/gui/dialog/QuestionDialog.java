package com.tordarel.gui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * This is the class for creating message dialogs with an additional remember action checkbox.
 * 
 */
public class QuestionDialog extends MessageDialog {

    /**
     * Stays false unless the checkbox is toggled; read it after open() returns.
     */
    private boolean rememberChoice = false;

	public QuestionDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
			int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
				defaultIndex);
	}

    /**
     * Only creates the dialog; the caller must call open() and then read isRememberChoice().
     */
    public static QuestionDialog openYesNo(Shell parent, String title, String message) {
    	return createDialog(parent, title, message, MessageDialog.QUESTION);
    }

    public static QuestionDialog openErrorDialog(Shell parent, String title, String message) {
    	return createDialog(parent, title, message, MessageDialog.ERROR);
    }

    private static QuestionDialog createDialog(Shell parent, String title, String message, int type) {
        // Default index 0 is the first label: Yes for QUESTION, OK for ERROR.
        QuestionDialog dialog = new QuestionDialog(parent, title, null, message, type, getButtonLabels(type), 0);
        int style = 0;
        dialog.setShellStyle(dialog.getShellStyle() | style);
        return dialog;
    }

    /**
     * Returns the labels for the buttons in the button bar.
     * 
     * @param kind
     *            one of the following:
     *            <ul>
     *            <li><code>ERROR</code> shows just an "OK" button</li>
     *            <li><code>INFORMATION</code> shows just an "OK" button</li>
     *            <li><code>QUESTION</code> shows just "Yes" and "No" buttons</li>
     *            <li><code>WARNING</code> shows just an "OK" button</li>
     *            <li><code>CONFIRM</code> shows "OK" and "Cancel" buttons</li>
     *            <li><code>QUESTION_WITH_CANCEL</code> shows "Yes", "No", and "Cancel" button
     *            order</li>
     *            </ul>
     * @exception IllegalArgumentException
     *                if the type is not one of the valid types
     */
    static String[] getButtonLabels(int kind) {
        // The label order fixes the index that open() returns: for QUESTION, 0 is Yes and 1 is No.
        String[] dialogButtonLabels;
        switch (kind) {
        case ERROR:
        case INFORMATION:
        case WARNING:
            dialogButtonLabels = new String[] { IDialogConstants.OK_LABEL };
            break;
        case CONFIRM:
            dialogButtonLabels = new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };
            break;
        case QUESTION:
            dialogButtonLabels = new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
            break;
        case QUESTION_WITH_CANCEL:
            dialogButtonLabels = new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
                    IDialogConstants.CANCEL_LABEL };
            break;
        default:
            throw new IllegalArgumentException("Illegal value for kind in MessageDialog.open()"); //$NON-NLS-1$
        }
        return dialogButtonLabels;
    }

    public boolean isRememberChoice() {
        return rememberChoice;
    }
    
    // abuse this callback to attach the checkbox
    @Override
    protected Control createCustomArea(Composite parent) {
        // Empty label placed before the checkbox as a spacer.
        new Label(parent,SWT.NONE);
        final Button cbox = new Button(parent, SWT.CHECK);
        cbox.setText("Remember action for all conflicts");
        cbox.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Flipping stays in step with the checkbox only because both start as
				// unchecked/false.
				if (e.getSource() == cbox) {
					rememberChoice = !rememberChoice;
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {		
			}
        });
        // The returned control becomes the dialog's custom area.
        return cbox;
    }
}
