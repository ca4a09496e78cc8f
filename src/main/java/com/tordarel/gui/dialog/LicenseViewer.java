/*
 * Lays out caption and value labels in two columns for a license, or a single "No license" label
 * when the license is null.
 */
package com.tordarel.gui.dialog;

import com.tordarel.license.descriptor.LicenseDescriptor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows the main data of a license (number, company, vendor, expiration), or that there is none.
 */
public class LicenseViewer extends Composite {

	public LicenseViewer(Composite parent, int style, LicenseDescriptor license) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		if (license == null) {
			new Label(this, SWT.NONE).setText("No license");
			// Returns before any row is added, so only the one label shows.
			return;
		}
		addRow("License number:", license.getLicenseNo());
		addRow("Company:", license.getCompany());
		addRow("Vendor:", license.getVendor());
		addRow("Expiration:", license.getFormattedExpirationDate() + (license.isExpired() ? " (expired)" : ""));
	}

	private void addRow(String caption, String value) {
		// Null or blank values get no row at all, so their caption is left out with them and the
		// grid keeps its caption and value pairs.
		if (value != null && value.trim().length() > 0) {
			new Label(this, SWT.NONE).setText(caption);
			new Label(this, SWT.NONE).setText(value);
		}
	}

}
