/*
 * Builds an information-only wizard page: a label with the explanation in the wizard's plain font,
 * then an illustration stretched across the page width.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Second page of the CTL compatibility check wizard: explains the nature of the incompatibility with an illustration.
 */
public class CtlCompatibilityCheckWizardPage extends WizardPage {

	public CtlCompatibilityCheckWizardPage(String pageName) {
		super(pageName);
		// The title uses the product's short name, so it follows ProductCustomization.
		setTitle(ProductCustomization.getShortProductName() + " Compatibility Check Wizard");
		setDescription("Nature of the incompatibility");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.TOP);
		container.setLayout(new GridLayout(1, false));
		Label label = new Label(container, SWT.TOP);
		// The font key is a constant of CtlCompatibilityCheckWizard, so that wizard owns the font
		// entry in the JFace registry.
		label.setFont(JFaceResources.getFontRegistry().get(CtlCompatibilityCheckWizard.PLAIN_FONT_KEY));
		label.setText("The changed CTL2 syntax concerns metadata naming used in the transformation code."
				+ CtlCompatibilityCheckWizard.LINE_SEPARATOR + " ");
		Label imageLabel = new Label(container, SWT.TOP);
		imageLabel.setImage(IconRegistry.getImage("icons/ctl/CTL_check_wizard_page_two.gif"));
		imageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setControl(container);
		// Nothing on the page can be entered, so it is complete from the start and does not block
		// the wizard's buttons.
		setPageComplete(true);
	}
}
