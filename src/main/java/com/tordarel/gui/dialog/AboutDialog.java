package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.utils.IconRegistry;

import java.io.IOException;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog showing the product name, version, build date and copyright.
 */
public class AboutDialog extends Dialog {

	/**
	 * Each text is looked up by key in the editor resources, with the second argument used as the
	 * default wording.
	 */
	public final static TextResource licenseTitle = //
			GraphEditor.getResources().createText("AboutCloverDialog.LicenseTitle", "License");

	public final static TextResource licenseTypeText = //
			GraphEditor.getResources().createText("AboutCloverDialog.LicenseType", "License type: ");

	public final static TextResource companyNameText = //
			GraphEditor.getResources().createText("AboutCloverDialog.LicenseCompanyName", "Company name: ");

	public final static TextResource registrationCodeText = //
			GraphEditor.getResources().createText("AboutCloverDialog.LicenseRegistrationCode", "Registration code: ");

	public final static TextResource descriptionText = //
			GraphEditor.getResources().createText("AboutCloverDialog.LicenseDescription", "Description: ");
	
	public final static TextResource expireTimeText = //
			GraphEditor.getResources().createText("AboutCloverDialog.LicenseExpireTime", "Valid until: ");

	public final static TextResource copyrightText = //
			GraphEditor.getResources().createText("AboutCloverDialog.Copyright", "Example Vendor Ltd. All rights reserved.");

	/**
	 * A Link widget renders the anchor element as a clickable link, and the selection listener
	 * below receives its href in the event text.
	 */
	public final static TextResource visitText = //
			GraphEditor.getResources().createText("AboutCloverDialog.Visit",
					"Visit:\n<a href=\"http://www.vendor.example/\"> http://www.vendor.example</a>\n");

	/**
	 * Loaded once per class: the 16-pixel image becomes the window icon and the 32-pixel one is
	 * shown beside the product name.
	 */
	private static final Image editorIcon16 = IconRegistry.getImage("icons/editor16.png"); //$NON-NLS-1$
	private static final Image editorIcon32 = IconRegistry.getImage("icons/editor32.png"); //$NON-NLS-1$
	
	/**
	 * Shared by every AboutDialog and built on first use from the product-name label's font, so
	 * later dialogs reuse the same bold face.
	 */
	private static Font boldFont;

	/**
	 * Create the about dialog.
	 * 
	 * @param parentShell parent shell of this dialog
	 */
	public AboutDialog(Shell parentShell) {
		super(parentShell);
		setDefaultImage(editorIcon16);
	}
	

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("About " + ProductCustomization.getDesignerProductName());
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, and it is the default button, so Enter closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
		
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout  = new GridLayout();
		composite.setLayout(gridLayout);
		
		// Main composite
		Composite topComposite = new Composite(composite, SWT.NULL);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns hold the large icon on the left and the product name to its right.
		topComposite.setLayout(new GridLayout(2, false));
		
		// Product image
		Label cloverImage = new Label(topComposite, SWT.NONE);
		cloverImage.setImage(editorIcon32);
		
		// Product name and version
		Label productNameLabel = new Label(topComposite, SWT.NONE);
		productNameLabel.setText(ProductCustomization.getDesignerProductName() + " " + GuiPlugin.getVersion());
		
		if (boldFont == null) {
			// Copies the first descriptor of the label's current font and adds bold, keeping its
			// face and height.
			FontData fd = productNameLabel.getFont().getFontData()[0];
			fd.setStyle(SWT.BOLD);
			boldFont = new Font(null, fd);
		}
		productNameLabel.setFont(boldFont);
		
		// License info
		LicenseViewer licenseViewer = new LicenseViewer(composite, SWT.BORDER, null);
		licenseViewer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		Properties properties = new Properties();
		try {
			properties.load(GuiPlugin.getGuiPlugin().getLocalURLForPath("about.mappings").openStream());
			Label buildNumberLabel = new Label(composite, SWT.NONE);
			// The build date is read from key "2" of the mappings file; a missing key is
			// concatenated as "null".
			buildNumberLabel.setText("Build date: " + properties.getProperty("2"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		Link copyrightLabel = new Link(composite, SWT.NONE);
		copyrightLabel.setText(buildCopyrightText(properties) + " " + copyrightText.toString());

		Link visitLink = new Link(composite, SWT.NONE);
		visitLink.setText(visitText.toString());
		visitLink.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// e.text holds the href of the clicked anchor, which is handed to the platform's
				// default handler for that kind of address.
				Program.launch(e.text);
			}
		});

		return composite;
	}
	
	/**
	 * Builds the year range from build.year: build.year=2012 gives "©2005-2012", while a null
	 * props or a missing key gives "©2005-2009".
	 */
	private String buildCopyrightText(Properties props) {
		String buildYearProp = null;
		if (props != null) {
			buildYearProp = props.getProperty("build.year");
		}
		if (buildYearProp == null) {
			buildYearProp = "2009";
		}
		return "©2005-" + buildYearProp;
	}
	
}
