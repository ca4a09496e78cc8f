/*
 * Shows the first page of a license wizard, where the user either activates with a license key or
 * enters a license number and password for online activation. createControl builds an info message
 * chosen from custom text and license state, two radio-led sections kept mutually exclusive
 * through the shared radioButtons list, and a footer. getNextPage then branches. With the online
 * radio selected, it runs a LicenseActivationTask under a progress dialog and routes the resulting
 * license to a later page; otherwise it moves to the key page and hands it pendingMessage. The
 * custom-text, footer and customizer setters take effect only if called before createControl.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.License;
import com.tordarel.gui.license.LicenseManagerHost;
import com.tordarel.gui.license.LicenseProductInfo;
import com.tordarel.gui.license.LicenseTermsRegistry;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.LicenseReceiver;
import com.tordarel.license.LicenseManager;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * License activation page
 */
class LicenseActivationPage extends WizardPage {
	
	/**
	 * Holds every radio created by the two sections. Setting a selection in code does not clear
	 * sibling radios, so the handlers walk this list to keep exactly one selected.
	 */
	protected List<Button> radioButtons = new ArrayList<Button>();

	/**
	 * Null until createControl runs, which is why getNextPage checks it before reading its
	 * selection.
	 */
	Button onlineRadio;
	/**
	 * Created by createOnlineActivationSection, so the getters below need createControl to have
	 * run first.
	 */
	Text licenseNumberField;
	Text passwordField;
	/**
	 * Red label under the login form; getNextPage writes the activation error into it and shows
	 * it.
	 */
	Label errorLabel;
	/**
	 * Optional text that replaces the state-based info message; it is read only while
	 * createControl runs.
	 */
	private String customInfoText = null;
	private String footerText = null;
	/**
	 * When set and it returns a composite, that area replaces both the footer text and the
	 * registration info.
	 */
	private LicenseManagerHost customizer = null;
	/**
	 * The owning wizard supplies the version text, URLs and support email used in the messages and
	 * links.
	 */
	private final LicenseDialog2 licenseWizard;
	
	/**
	 * Handed to the key activation page by getNextPage. It is set by createControl or
	 * setCustomInfoText, and stays null when the product is licensed and no custom text was given.
	 */
	public String pendingMessage = null;

	protected LicenseActivationPage(String pageName, LicenseDialog2 licenseWizard) {
		super(pageName);
		this.licenseWizard = licenseWizard;
	}

	@Override
	public String getTitle() {
		// versionInfo fills the placeholder of the localized title pattern.
		return MessageFormat.format(DialogMessages.LicenseActivateWizard_param_activate_your_product, licenseWizard.versionInfo);
	}

	/**
	 * Returns true when at least one clover license is available
	 */
	private boolean hasLicenses() {
		List<LicenseDescriptor> licenses = ExtensionLoader.licenseManager.getAllLicenses();
		// A null list and an empty list both count as no licenses.
		return licenses != null && licenses.size() > 0;
	}

	/**
	 * Returns true when product has any known license.
	 */
	private boolean isProductLicensed() {
		// Asks about the product's own id, whereas hasLicenses only checks that any license is
		// installed.
		return LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), GuiPlugin.getCloverProduct().getProductId());
	}

	@Override
	public IWizardPage getNextPage() {
		// The wizard calls this when Next is pressed, so online activation runs here rather than
		// when a radio changes.
		if (onlineRadio != null && onlineRadio.getSelection()) {
			getErrorLabel().setVisible(false);
			LicenseActivationTask op = new LicenseActivationTask(getLicenseNumber(), getPassword());
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
			try {
				// fork=true runs the task off the UI thread and cancelable=false offers no Cancel;
				// run blocks until the task ends.
				dialog.run(true, false, op);
			} catch (Exception e1) {
				IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), DialogMessages.LicenseActivateWizard_Error_downloading_license2);
				GuiPlugin.getDefault().getLog().log(status);
			}
			if (op.getErrorMessage() != null) {
				getErrorLabel().setText(op.getErrorMessage());
				getErrorLabel().setVisible(true);
				// Returning null keeps the wizard on this page so the user can correct the number
				// or password.
				return null;
			} else {
				List<LicenseProductInfo> locations = LicenseTermsRegistry.getInstance().getTermsFor(op.getLicense()); 
				
				// Page 2 is used when the registry has terms for the downloaded license, otherwise
				// page 3; for example, an empty terms list goes straight to page 3.
				IWizardPage page = locations.size() > 0 ? getWizard().getPages()[2] : getWizard().getPages()[3];
				// A page that implements LicenseReceiver is given the activated license before it
				// is shown.
				if (page instanceof LicenseReceiver) {
					((LicenseReceiver)page).setLicense(op.getLicense());
				}
				return page;
			}
		}
		// On the key activation path, page 1 always follows, and the pending message is pushed
		// only when that page is a LicenseActivateWizardPage.
		IWizardPage nextPage = getWizard().getPages()[1];
		if (nextPage instanceof LicenseActivateWizardPage && pendingMessage != null) {
			LicenseActivateWizardPage nextKeyActivationPage = (LicenseActivateWizardPage) nextPage;
			nextKeyActivationPage.setLabelText(pendingMessage);
		}
		
		return nextPage;
	}

	@Override
	public void createControl(Composite parent) {
		Composite topControl= new Composite(parent, SWT.NONE);  
		// The page fills in both directions with a 700-pixel preferred width; the 660-pixel hints
		// on the info labels keep their wrapped text inside it.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 0;
		gridData.horizontalSpan = 0;
	    gridData.widthHint = 700;

	    topControl.setLayoutData(gridData);
	    
	    GridLayout gridLayout = new GridLayout(1, false); 
	    gridLayout.marginLeft = 0;
	    gridLayout.marginTop = 0;
	    gridLayout.marginRight = 0;
	    gridLayout.verticalSpacing = 5;
	    gridLayout.marginHeight = 0;
	    gridLayout.marginWidth = 0;
	    topControl.setLayout(gridLayout);
	    
	    Composite mainAreaComposite = new Composite(topControl, SWT.NONE);
	    mainAreaComposite.setLayout(new GridLayout(1, false));
	    mainAreaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	    
		Label infoTextLabel= new Label(mainAreaComposite, SWT.WRAP);
		GridData infoTextLabelGridData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		infoTextLabelGridData.widthHint = 660;
		infoTextLabel.setLayoutData(infoTextLabelGridData);
	    
		Label infoTextLabel2= new Label(mainAreaComposite, SWT.WRAP);
		GridData infoTextLabelGridData2 = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		infoTextLabelGridData2.widthHint = 660;
		infoTextLabel2.setLayoutData(infoTextLabelGridData2);

	    // Custom text wins. Otherwise, with installed licenses, an unlicensed evaluation product
	    // gets the trial-expired texts and two web buttons, and an unlicensed non-evaluation
	    // product gets the "your copy of" text. A licensed product gets no message, and with no
	    // licenses at all the "your copy of" text is shown.
	    if(getCustomInfoText() != null) {
	    	infoTextLabel.setText(getCustomInfoText());
			infoTextLabel2.setVisible(false);
			infoTextLabel.setForeground(ColorConstants.black);
	    } else 	if (hasLicenses()) {
			if (!isProductLicensed()) {
				if (ExtensionLoader.licenseManager.isEvaluation(GuiPlugin.getCloverProduct())) {
					infoTextLabel.setText(MessageFormat.format(DialogMessages.LicenseActivateWizard_Your_trial_period_expired, licenseWizard.versionInfo));
					
					infoTextLabel2.setText(MessageFormat.format(DialogMessages.LicenseActivateWizard_If_you_wat_to_continue, licenseWizard.versionInfo));

					Button contactUs = new Button(mainAreaComposite, SWT.NONE);
					contactUs.setText(DialogMessages.LicenseActivateWizard_Contact_us);
					gridData = new GridData();
					gridData.horizontalIndent = 50;
					gridData.widthHint = 150;

					contactUs.setLayoutData(gridData);
					contactUs.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							try {
								// The purchase URL is followed by the customer name, URL-encoded
								// as UTF-8 so spaces and symbols survive. Any failure is reported
								// in an error dialog.
								LicenseDialog2.openInBrowser(new URL(licenseWizard.purchaseUrl + URLEncoder.encode(License.getInstance().getCustomerName(), "UTF-8")));
							} catch (Exception ex) {
								IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), MessageFormat.format(DialogMessages.LicenseActivateWizard_Error_opening_web_browser, ex.getMessage()), ex);
								ErrorDialog.openError(Display.getDefault().getActiveShell(), DialogMessages.LicenseActivateWizard_Error, null, status);
							}
						}
					});
					
					Label infoTextLabel3= new Label(mainAreaComposite, SWT.WRAP);
					infoTextLabel3.setText(DialogMessages.LicenseActivateWizard_Still_in_the_process);

					Button extendTrial = new Button(mainAreaComposite, SWT.NONE);
					extendTrial.setText(DialogMessages.LicenseActivateWizard_Extend_Trial);
					gridData = new GridData();
					gridData.horizontalIndent = 50;
					gridData.widthHint = 150;

					extendTrial.setLayoutData(gridData);
					extendTrial.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							try {
								LicenseDialog2.openInBrowser(new URL(licenseWizard.prolongTrialUrl + URLEncoder.encode(License.getInstance().getCustomerName(), "UTF-8")));
							} catch (Exception ex) {
								IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), MessageFormat.format(DialogMessages.LicenseActivateWizard_Error_opening_web_browser, ex.getMessage()), ex);
								ErrorDialog.openError(Display.getDefault().getActiveShell(), DialogMessages.LicenseActivateWizard_Error, null, status);
							}
						}
					});
					
					// The key page receives the "your copy of" text here, while this page shows
					// the trial-expired text.
					pendingMessage = MessageFormat.format(DialogMessages.LicenseActivateWizard_Your_copy_of, licenseWizard.versionInfo);
				} else {
					String labelText = MessageFormat.format(DialogMessages.LicenseActivateWizard_Your_copy_of, licenseWizard.versionInfo);
					pendingMessage = labelText;
					infoTextLabel.setText(labelText);
				}
			} else {
				infoTextLabel2.setVisible(false);
				infoTextLabel.setForeground(ColorConstants.black);
			}
		} else {
			String labelText = MessageFormat.format(DialogMessages.LicenseActivateWizard_Your_copy_of, licenseWizard.versionInfo);
			pendingMessage = labelText;
			infoTextLabel.setText(labelText);
		}

	    Composite contentComposite= new Composite(mainAreaComposite, SWT.NONE);

	    // Radio buttons go in the first column, and each section's labels and fields go in the
	    // second.
	    GridLayout layout = new GridLayout(2, false);
	    contentComposite.setLayout(layout);
	    
	    // Two 25x1 placeholders fill the first row, giving the radio column a minimum width so the
	    // sections start on the next row.
	    Composite fakeComposite = new Composite(contentComposite, SWT.NONE);
	    gridData = new GridData();
	    gridData.widthHint = 25;
	    gridData.heightHint = 1;
	    fakeComposite.setLayoutData(gridData);
	    
	    Composite fakeComposite2 = new Composite(contentComposite, SWT.NONE);
	    gridData = new GridData();
	    gridData.widthHint = 25;
	    gridData.heightHint = 1;
	    fakeComposite2.setLayoutData(gridData);

		// The key section is built first, so its radio, selected by default, sits above the online
		// one and is first in radioButtons.
		createLicenseKeySection(contentComposite);
		createOnlineActivationSection(contentComposite);
	    
		Label separator = new Label(mainAreaComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.verticalIndent = 20;
		separator.setLayoutData(gridData);
		
		Composite customFooterComposite = null;
		// The customizer builds its area in the page's parent composite; a missing customizer or a
		// null return falls back to the built-in footer.
		if (getCustomizer() != null) {
			customFooterComposite = getCustomizer().createLicenseArea(parent);
		}
		if (customFooterComposite == null) {
			if (getFooterText() != null) {
				createFooterLabel(mainAreaComposite);
			} else {
				createRegistrationInfo(mainAreaComposite);	
			}
		}
		// setControl hands the top composite to the wizard so the page can be shown and sized.
		setControl(topControl);
	}

	private void createFooterLabel(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    composite.setLayout(new GridLayout(1, false));
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// footerText is non-null here, because createControl calls this only when getFooterText
		// returned a value.
		label.setText(footerText);
	}

	private void createRegistrationInfo(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    composite.setLayout(new GridLayout(1, false));
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Font font = new Font(Display.getCurrent(), new FontData("Sans serif", 10, SWT.BOLD)); //$NON-NLS-1$
	    label.setFont(font);
		label.setText(DialogMessages.LicenseActivateWizard_Do_you_have);


		Composite labelComposite = new Composite(composite, SWT.NONE);
		GridData gridLabelData = new GridData();
		gridLabelData.widthHint = 600;
		labelComposite.setLayoutData(gridLabelData);


		// A wrapping row layout with no margins or spacing lets the sentence pieces below flow
		// like one paragraph within the 600-pixel width.
		RowLayout layout = new RowLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginBottom = 0;
		layout.marginRight = 0;
		layout.pack = true;
		layout.wrap = true;
		layout.spacing = 0;
		labelComposite.setLayout(layout);
	
		Label l1 = new Label(labelComposite, SWT.NONE);
		l1.setText(DialogMessages.LicenseActivateWizard_Register_at);
		
		Label l2 = new Label(labelComposite, SWT.NONE);
		// Blue text and a hand cursor make this label act as a link; a mouse-up opens the register
		// URL.
		l2.setForeground(ColorConstants.blue);
		l2.setText(licenseWizard.registerUrl);
		l2.setCursor(LicenseWizardDialog.handCursor);
		l2.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				try {
					LicenseDialog2.openInBrowser(new URL("http://"+licenseWizard.registerUrl)); //$NON-NLS-1$
				} catch (Exception ex) {
					IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), MessageFormat.format(DialogMessages.LicenseActivateWizard_Error_opening_web_browser, ex.getMessage()), ex);
					ErrorDialog.openError(Display.getDefault().getActiveShell(), DialogMessages.LicenseActivateWizard_Error, null, status);
				}
			}

		});

		
		Label l3 = new Label(labelComposite, SWT.NONE);
		l3.setText(DialogMessages.LicenseActivateWizard_to_get_your_45_day_license);

		Label l4 = new Label(labelComposite, SWT.NONE);
		l4.setText(DialogMessages.LicenseActivateWizard_email_which_you_can_use);		

		Label l5 = new Label(labelComposite, SWT.NONE);
		l5.setForeground(ColorConstants.blue);
		l5.setText(licenseWizard.supportEmail);
		l5.setCursor(LicenseWizardDialog.handCursor);
		l5.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				try {
					// Passes a mail address to the platform so the default mail client opens;
					// errors are shown in an error dialog.
					Program.launch("mailto://"+licenseWizard.supportEmail);
				} catch (Exception ex) {
					IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), MessageFormat.format(DialogMessages.LicenseActivateWizard_Error_opening_email_window, ex.getMessage()), ex);
					ErrorDialog.openError(Display.getDefault().getActiveShell(), DialogMessages.LicenseActivateWizard_54, null, status);
				}
			}

		});
	}

	/**
	 * Requires createControl to have run, because the field is null before that.
	 */
	public String getLicenseNumber() {
		return licenseNumberField.getText();
	}

	public String getPassword() {
		return passwordField.getText();
	}



	public Label getErrorLabel() {
		return errorLabel;
	}

	public void setStatus(String text) {
	}


	public boolean isActivePage() {
		return isCurrentPage();
	}

	/**
	 * Returns false while this page is shown, so Finish stays disabled here; once another page is
	 * current, this page counts as complete.
	 */
	@Override
	public boolean isPageComplete() {
		if (isCurrentPage()) {
			return false;
		}
		return true;
	}

	/**
	 * Always true, so Next stays enabled. The default WizardPage version would call getNextPage,
	 * which here starts online activation, on every button update.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return true;
	}

	private void createOnlineActivationSection(Composite parent) {
		onlineRadio = new Button(parent, SWT.RADIO);
		GridData data = new GridData(SWT.CENTER, SWT.TOP, false, false);
		data.verticalIndent = 7;
		onlineRadio.setLayoutData(data);
		onlineRadio.setEnabled(true);
		// The radio has no text of its own; the bold label beside it serves as the caption and
		// selects the radio when clicked.
		onlineRadio.setText(""); //$NON-NLS-1$
		onlineRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getContainer().updateButtons();
			}
		});
		radioButtons.add(onlineRadio);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    composite.setLayout(new GridLayout(1, false));
		
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label.setCursor(LicenseWizardDialog.handCursor);
		// Clicking the heading selects the online radio and clears the others by hand, since
		// setSelection does not deselect sibling radios, then refreshes the wizard buttons.
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				super.mouseUp(e);
				onlineRadio.setSelection(true);
				for (Button radio : radioButtons) {
					if (onlineRadio != radio) {
						radio.setSelection(false);
					}
				}
				getContainer().updateButtons();
			}
		});
		Font font = new Font(Display.getCurrent(), new FontData("Sans serif", 12, SWT.BOLD)); //$NON-NLS-1$
	    label.setFont(font);
		label.setText(DialogMessages.LicenseActivateWizard_Online_activation);

		Label label2= new Label(composite, SWT.NONE);
		label2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label2.setText(DialogMessages.LicenseActivateWizard_If_you_received_your +
				DialogMessages.LicenseActivateWizard_You_need_to_be_online);
		
		
		Composite loginFormComposite = new Composite(composite, SWT.NONE);
		// Five columns hold the number label, number field, a 10x1 spacer, the password label and
		// the password field.
		loginFormComposite.setLayout(new GridLayout(5, false));
	    loginFormComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label licenseNoLabel = new Label(loginFormComposite, SWT.NONE);
		licenseNoLabel.setText(DialogMessages.LicenseActivateWizard_License_Number);
		
		licenseNumberField = new Text(loginFormComposite, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint = 150;
		licenseNumberField.setLayoutData(gridData);
		// Typing a license number switches the choice to online activation.
		licenseNumberField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				for (Button radio : radioButtons) {
					radio.setSelection(radio == onlineRadio);
				}
				getContainer().updateButtons();
			}
		});

		Composite emptyComposite = new Composite(loginFormComposite, SWT.NONE);
		emptyComposite.setLayoutData(new GridData(10, 1));

		Label passwordLabel = new Label(loginFormComposite, SWT.NONE);
		passwordLabel.setText(DialogMessages.LicenseActivateWizard_License_Password);
		
		passwordField = new Text(loginFormComposite, SWT.BORDER | SWT.PASSWORD);
		gridData = new GridData();
		gridData.widthHint = 150;
		passwordField.setLayoutData(gridData);
		// The same rule applies to the password field, so entering either credential selects
		// online activation.
		passwordField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				for (Button radio : radioButtons) {
					radio.setSelection(radio == onlineRadio);
				}
				getContainer().updateButtons();
			}
		});

		// Starts empty; getNextPage hides it before each attempt and shows it with the error text
		// when activation fails.
		errorLabel = new Label(composite, SWT.NONE);
		errorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		errorLabel.setText(""); //$NON-NLS-1$
		errorLabel.setForeground(ColorConstants.red);
		
	}	



	private void createLicenseKeySection(Composite parent) {
		final Button button = new Button(parent, SWT.RADIO);
		GridData data = new GridData(SWT.CENTER, SWT.TOP, false, false);
		data.verticalIndent = 7;
		button.setLayoutData(data);
		button.setEnabled(true);
		button.setText(""); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getContainer().updateButtons();
			}
		});
		// The key section is the default choice when the page opens.
		button.setSelection(true);
		radioButtons.add(button);
		

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    composite.setLayout(new GridLayout(1, false));
	    
	    Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label.setCursor(LicenseWizardDialog.handCursor);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				super.mouseUp(e);
				// Selects this section's radio and clears every other one in the shared list,
				// mirroring the online heading's handler.
				button.setSelection(true);
				for (Button radio : radioButtons) {
					if (button != radio) {
						radio.setSelection(false);
					}
				}
				getContainer().updateButtons();
			}
		});
		Font font = new Font(Display.getCurrent(), new FontData("Sans serif", 12, SWT.BOLD)); //$NON-NLS-1$
	    label.setFont(font);
		label.setText(DialogMessages.LicenseActivateWizard_Activate_using_a_license_key);

		Label label2 = new Label(composite, SWT.NONE);
		label2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label2.setText(DialogMessages.LicenseActivateWizard_You_can_activate);
	}

	/**
	 * Icon shown in the wizard's title area for this page.
	 */
	public Image getImage() {
		return IconRegistry.getImage("icons/activateProduct.png"); //$NON-NLS-1$
	}

	public String getCustomInfoText() {
		return customInfoText;
	}

	public void setCustomInfoText(String customLabelText) {
		this.customInfoText = customLabelText;
		// The custom text also becomes pendingMessage, so the key activation page repeats it.
		pendingMessage = customLabelText;
	}

	public String getFooterText() {
		return footerText;
	}

	public void setFooterText(String customFooterText) {
		this.footerText = customFooterText;
	}

	public LicenseManagerHost getCustomizer() {
		return customizer;
	}

	public void setCustomizer(LicenseManagerHost customizer) {
		this.customizer = customizer;
	}

}
