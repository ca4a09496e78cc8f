package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.license.LicenseProductInfo;
import com.tordarel.gui.license.LicenseTermsRegistry;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.LicenseTermsComposite;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.util.List;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class LicenseDialog extends TitleAreaDialog {
	
	private static final String licenseBrowserId = "com.tordarel.gui.browser.license";
	
	public TextResource COPYRIGHT = GraphEditor.getResources().createText("LicenseDialog.Copyright", "Example Vendor Ltd. All rights reserved.");
	public TextResource VISIT = GraphEditor.getResources().createText("LicenseDialog.Visit", "Visit: <a href=\"http://www.vendor.example/\">http://www.vendor.example</a>");
	
	public Image image = IconRegistry.getImage("icons/licenseImg.png");

	public String copyrightYearStart = "2005";

	private final String productName;

	// Composites
	private LicenseViewer licenseText;
	private Group licenseGroup;
	private LicenseDescriptor license;
	private String productNameVersion;
	
	/**
	 * Only stores the arguments; a null license is not rejected here but reported by
	 * validateLicense as a title-area error message when the dialog area is built.
	 */
	public LicenseDialog(Shell parentShell, String productName, String productNameVersion, LicenseDescriptor license) {
		super(parentShell);
		this.productName = productName;
		this.productNameVersion = productNameVersion;
		this.license = license;
		// Keeps the close, minimize and maximize controls and blocks input to the application's
		// other windows while this dialog is open.
		setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.TITLE | SWT.RESIZE);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	/**
	 * Starting size in pixels; the shell is resizable, so this only sets the size at first
	 * opening.
	 */
	protected Point getInitialSize() {
		return new Point(680, 800);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("License");
		setTitle(productName + " License");
		// Sets the title-area message before the content is built; TitleAreaDialog creates its
		// title area before calling createDialogArea, so the message has somewhere to appear.
		validateLicense();
		Composite mainComposite = (Composite) super.createDialogArea(parent);
		Composite topComposite = new Composite(mainComposite, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout layout = new GridLayout(2, false);
		topComposite.setLayout(layout);
		Label cloverImage = new Label(topComposite, SWT.NONE);
		cloverImage.setImage(image);
		Label productLabel = new Label(topComposite, SWT.NONE);
		productLabel.setText(productNameVersion);
		
		// Two-column grid: the license group spans both columns, and the license-terms link takes
		// the first cell of the next row.
		Composite composite = new Composite(mainComposite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout(2, false);
		composite.setLayout(layout);
		
		licenseGroup = new Group(composite, SWT.NONE);
		licenseGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		licenseGroup.setText("License Information");
		licenseGroup.setLayout(new GridLayout());
		licenseText = new LicenseViewer(licenseGroup, SWT.NONE, license);
		licenseText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		createLicenseLink(composite);
		
		Composite bottomComposite = new Composite(mainComposite, SWT.NONE);
		bottomComposite.setLayout(new GridLayout(1, false));
		// Created outside the try so it can still be passed, possibly empty, to buildCopyrightText
		// when loading the mappings fails; any failure only prints the stack trace and skips the
		// build-date label.
		Properties properties = new Properties();
		try {
			properties.load(GuiPlugin.getGuiPlugin().getLocalURLForPath("about.mappings").openStream());
			Label buildNumberLabel = new Label(bottomComposite, SWT.NONE);
			buildNumberLabel.setText("Build date: " + properties.getProperty("2"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Link widgets are used so text holding anchor markup, such as the VISIT resource, shows
		// as clickable anchors.
		Link copyrightLabel = new Link(bottomComposite, SWT.NONE);
		copyrightLabel.setText(buildCopyrightText(properties) + " " + COPYRIGHT.toString());
		Link visitLink = new Link(bottomComposite, SWT.NONE);
		visitLink.setText(VISIT.toString());
		visitLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For an anchor with an href, SWT passes that href in e.text, so the system's
				// default program for it is launched.
				Program.launch(e.text);
			}
		   });
		return mainComposite;
	}
	
	/**
	 * Builds copyright string with obtained build year and license year range.
	 * @param props build properties
	 * @return copyright
	 */
	private String buildCopyrightText(Properties props) {
		String buildYearProp = null; 
		if (props != null) {
			buildYearProp = props.getProperty("build.year");
		}
		if (buildYearProp == null) {
			buildYearProp = "2012";
		}
		return "\u00A9"+copyrightYearStart+"-"+buildYearProp;
	}

	private void createLicenseLink(Composite composite) {
		Link licenseTextLink = new Link(composite, SWT.NONE);
		licenseTextLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		licenseTextLink.setText("<a>" + "License terms" + "</a>");
		licenseTextLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new terms dialog is built on each click, parented to the active shell; it
				// shows a license terms composite with its own buttons hidden and only an OK
				// button below.
				TitleAreaDialog dialog = new TitleAreaDialog(Display.getDefault().getActiveShell()) {

					@Override
					protected Control createDialogArea(Composite parent) {
						setHelpAvailable(false);
						setTitle("License Terms");
						getShell().setText("License Terms");
						parent.setLayout(new GridLayout(1, false));
						LicenseTermsComposite licenseTerms = new LicenseTermsComposite(parent, SWT.NONE);
						licenseTerms.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
						licenseTerms.setButtonsVisible(false);
						licenseTerms.setLicense(license);
						return licenseTerms;
					}

					protected Point getInitialSize() {
						return new Point(650, 750);
					}

					@Override
					protected void createButtonsForButtonBar(Composite parent) {
						createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
					}
				};
				dialog.setTitle("License Terms");
				dialog.open();
			}
		});
		
		// Hides the link when the registry has no terms entries for this license, so it is shown
		// only when terms are registered.
		List<LicenseProductInfo> locations = LicenseTermsRegistry.getInstance().getTermsFor(license);
		if (locations.size() == 0) // No terms
			licenseTextLink.setVisible(false);
	}

	/**
	 * Checks run in order: a missing license and an expired one each set their own message and
	 * return; only a present, unexpired license clears the message by passing null.
	 */
	private void validateLicense() {
		if (license == null) {
			setErrorMessage("No valid license key specified, please enter a license key");
			return;
		}
		if (license.isExpired()) {
			setErrorMessage("License expired");
			return;
		}
		setErrorMessage(null);
	}	
}
