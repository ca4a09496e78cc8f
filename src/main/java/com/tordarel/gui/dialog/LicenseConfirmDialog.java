/*
 * Shows a license's details in a LicenseViewer under a question asking whether to store it, and
 * flags an expired license with an error message. Yes and No both close the dialog and record
 * which one was pressed in pressedButton, which callers read back through getPressedButton.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.license.descriptor.LicenseDescriptor;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LicenseConfirmDialog extends TitleAreaDialog {

	LicenseDescriptor license = new LicenseDescriptor();
	public Image licenseImage = IconRegistry.getImage("icons/licenseImage.png");
	/**
	 * Stays NO_ID unless a button is pressed, so closing the window any other way reads as No.
	 */
	private int pressedButton = org.eclipse.jface.dialogs.IDialogConstants.NO_ID;

	public LicenseConfirmDialog(Shell parentShell, LicenseDescriptor license) {
		super(parentShell);
		setHelpAvailable(false);
		this.license = license;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Both buttons are requested as default; the later call wins, so No becomes the shell's
		// default button.
		super.createButton(parent, org.eclipse.jface.dialogs.IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
		super.createButton(parent, org.eclipse.jface.dialogs.IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, true);
	}

	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}

	protected Point getInitialSize() {
		return new Point(670, 700);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("License");
		setTitle("License confirmation");
		setTitleImage(licenseImage);
		Composite mainArea = (Composite) super.createDialogArea(parent);
		Composite mainComposite = new Composite(mainArea, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		
		Label confirmLabel = new Label(mainComposite, SWT.NONE);
		confirmLabel.setText("Do you really want to store this license?");
		
		LicenseViewer licenseViewer = new LicenseViewer(mainComposite, SWT.NONE, license);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 20;
		licenseViewer.setLayoutData(gd);

		// The constructor may receive a null license, and then no expiry check is made.
		if (license != null && license.isExpired()) {
			setErrorMessage("License is expired.");
		}

		return mainArea;
	}
	
	public int getPressedButton() {
		return pressedButton;
	}
	
	public void setPressedButton(int pressedButton) {
		this.pressedButton = pressedButton;
	}

    @Override
    protected void buttonPressed(int buttonId) {
      // The base class acts only on OK and Cancel ids, so the dialog is closed explicitly for Yes
      // and No.
      super.buttonPressed(buttonId);
      pressedButton = buttonId;
      close();
    }
    
}
