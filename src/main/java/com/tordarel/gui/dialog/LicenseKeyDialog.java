package com.tordarel.gui.dialog;

import java.io.File;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog box for the license activation.
 *
 */
public class LicenseKeyDialog extends TitleAreaDialog {
	private String licenseKey;
	LicenseKeyEditor keyEditor;
	private final File licenseFile;
	private String productName;
	
	/**
	 * Sets parent shell, the name of the product to title the dialog and the
	 * license file.
	 * 
	 * @param parentShell
	 * @param productName
	 * @param licenseFile
	 */
	protected LicenseKeyDialog(Shell parentShell, String productName, File licenseFile) {
		super(parentShell);
		this.licenseFile = licenseFile;
		setProductName(productName);
		// This replaces the default style instead of adding to it, so the dialog stays application
		// modal and can be resized.
		setShellStyle(SWT.APPLICATION_MODAL | SWT.SHELL_TRIM | SWT.RESIZE);
	}

	/**
	 * Returns the name of the product to open the dialog for.
	 * 
	 * @return the product name
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * Sets the product name.
	 * 
	 * @param productName
	 */
	public void setProductName(String productName) {
		this.productName = productName;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(700, 450);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The shell text is set here because the shell exists by the time the dialog area is
		// created.
		getShell().setText("License Key");
		setTitle(productName + " license key");

		Composite composite = (Composite) super.createDialogArea(parent);

		keyEditor = new LicenseKeyEditor(composite, SWT.NONE);

		return composite;
	}
	
	@Override
	protected void okPressed() {
		// The key is read before super.okPressed() closes the dialog and disposes the editor;
		// afterwards getLicenseKey is the only way to reach it.
		licenseKey = keyEditor.getLicenseText().getText();
		super.okPressed();
	}

	/**
	 * Gets the pasted key.
	 * @return the key entered when OK was pressed
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

}
