/*
 * Runs a LicenseDialog2 wizard in a dialog with a fixed window title formatted from the wizard's
 * versionInfo. Its header image comes from a supplied image or, failing that, from the current
 * license state. Its button bar is split into clickable support links on the left and the wizard's
 * buttons on the right. Clicking a link opens the support site in a browser or starts a mail
 * message, and any failure is reported in an error dialog instead of propagating. The title label
 * is built in createDialogArea, after JFace has created the header widgets it hides.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.license.LicenseManager;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class LicenseWizardDialog extends WizardDialog {

	private final LicenseDialog2 licenseWizard;

    /**
     * One hand cursor, created on the default display when the class loads, is shared by both link
     * labels of every instance.
     */
    final static Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
    
	Image titleImage = null;
	
	public LicenseWizardDialog(Shell parentShell, LicenseDialog2 licenseWizard, Image customTitleImage) {
		super(parentShell, licenseWizard);
		this.licenseWizard = licenseWizard;
		titleImage = customTitleImage;
	}

	@Override
    public void updateWindowTitle() {
    	// disabled the title update to avoid overwriting the dialog title
    }

	@Override
	protected Control createButtonBar(Composite parent) {
        Composite bottomComposite = new Composite(parent, SWT.NONE);
        bottomComposite.setLayout(new GridLayout(2, false));
        bottomComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Composite leftPart = new Composite(bottomComposite, SWT.NONE);
        leftPart.setLayout(new RowLayout(SWT.VERTICAL));

        Label label = new Label(leftPart, SWT.NONE);
        label.setText(licenseWizard.supportSiteUrl);
        label.setForeground(ColorConstants.blue);
        label.setCursor(handCursor);
        label.addMouseListener(new MouseAdapter() {
    		@Override
        	public void mouseUp(MouseEvent e) {
        		try {
        			// A malformed address makes the URL constructor throw, which is caught below
        			// together with any failure to open the browser.
        			LicenseDialog2.openInBrowser(new URL("http://" + licenseWizard.supportSiteUrl));
        		} catch (Exception ex) {
        			IStatus status = new org.eclipse.core.runtime.Status(IStatus.ERROR, GuiPlugin.getID(), MessageFormat.format(DialogMessages.LicenseActivateWizard_Error_opening_web_browser, ex.getMessage()), ex);
        			ErrorDialog.openError(Display.getDefault().getActiveShell(), DialogMessages.LicenseActivateWizard_Error, null, status);
        		}
        	}
        });

        Label email = new Label(leftPart, SWT.NONE);
        email.setText(licenseWizard.supportEmail);
        email.setForeground(ColorConstants.blue);
        email.setCursor(handCursor);
        email.addMouseListener(new MouseAdapter() {
    		@Override
        	public void mouseUp(MouseEvent e) {
        		try {
        			// Hands a mailto address to the platform's default handler; errors land in the
        			// same kind of error dialog as the site link.
        			Program.launch("mailto://" + licenseWizard.supportEmail);
        		} catch (Exception ex) {
        			IStatus status = new org.eclipse.core.runtime.Status(IStatus.ERROR, GuiPlugin.getID(), MessageFormat.format(DialogMessages.LicenseActivateWizard_Error_opening_email_window, ex.getMessage()), ex);
        			ErrorDialog.openError(Display.getDefault().getActiveShell(), DialogMessages.LicenseActivateWizard_Error, null, status);
        		}
        	}
        });

        //Create Right pane with buttons
        Composite composite = new Composite(bottomComposite, SWT.NONE);
        // create a layout with spacing and margins appropriate for the font
        // size.
        GridLayout layout = new GridLayout();
        layout.numColumns = 0; // this is incremented by createButton
        layout.makeColumnsEqualWidth = true;
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        composite.setLayout(layout);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData(data);
        composite.setFont(parent.getFont());
        
        // The buttons must exist before the Cancel button is looked up and relabelled Close.
        createButtonsForButtonBar(composite);
        getButton(IDialogConstants.CANCEL_ID).setText(IDialogConstants.CLOSE_LABEL);
        
        return composite;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Set once here; updateWindowTitle is overridden so wizard pages cannot replace this text.
		newShell.setText(MessageFormat.format(DialogMessages.LicenseActivateWizard_param_license, licenseWizard.versionInfo));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// In a title area dialog the header is already built when this runs, so the image label's
		// parent holds the standard title, message and image widgets, which are hidden so the
		// label below stands in their place.
		Composite composite = getTitleImageLabel().getParent();
		Control children[] = composite.getChildren();
		for (Control control : children) {
			if (control instanceof Label || control instanceof Text) {
		        control.setVisible(false);
		    }
		}

		Label titleLabel = new Label(composite, SWT.LEFT);
		if (getTitleImage() != null) {
			titleLabel.setImage(getTitleImage());
		} else {
			// Without a supplied image, the icon follows LicenseManager: no licenses (null or
			// empty list) gives activatedProductIcon, licenses with isExpired(null) true give
			// expiredProductIcon, otherwise activeProductIcon.
			List<LicenseDescriptor> licenses = LicenseManager.getInstance().getAllLicenses();
			if ((licenses == null) || (licenses.size() == 0)) {
				titleLabel.setImage(licenseWizard.activatedProductIcon);
			} else {
				if (LicenseManager.getInstance().isExpired(null)) {
					titleLabel.setImage(licenseWizard.expiredProductIcon);
				} else {
					titleLabel.setImage(licenseWizard.activeProductIcon);
				}
			}
		}

		// The header changes are made first; the parent's normal page area is still built and
		// returned.
		return super.createDialogArea(parent);		
	}

	public Image getTitleImage() {
		return titleImage;
	}

}
