/*
 * Builds the static intro page of a compatibility-check wizard: a one-column grid stacks an
 * explanatory text row, an illustration, and a closing prompt row. The page has no inputs, so it
 * marks itself complete as soon as its control exists, and the wizard can move on at once.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class CompatibilityCheckPage extends WizardPage{

	//CheckPageText
	public final static String WIZARD_INTRO_TEXT = "This wizard will check whether your graphs are using the "
			+ "incompatible syntax along with metadata naming. If the"; 
	
    /**
     * Fetched once when the class loads and shared by every instance of the page.
     */
    private static final Image CHECK_IMAGE = IconRegistry.getImage("icons/ctl/CTL_check_wizard_page_three.gif");
	
	/**
	 * The title reads the short product name at construction time, so a customized name appears
	 * only if product settings were loaded before the page is created.
	 */
	protected CompatibilityCheckPage(String pageName) {
		super(pageName);
		setTitle(ProductCustomization.getShortProductName() + " Compatibility Check Wizard");
		setDescription("Fixing incompatibilities");
	}

	@Override
	public void createControl(Composite parent) {
		final Composite container = new Composite(parent, SWT.TOP);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		final Composite introComposite1 = new Composite(container, SWT.TOP);
		// All margins are zeroed so the two intro labels sit flush; the intro constant ends
		// mid-sentence and the second label continues it, so the row reads as one sentence.
		final RowLayout rowLayout1 = new RowLayout(SWT.HORIZONTAL);
		rowLayout1.marginBottom = 0;
		rowLayout1.marginHeight = 0;
		rowLayout1.marginLeft = 0;
		rowLayout1.marginRight = 0;
		rowLayout1.marginTop = 0;
		rowLayout1.marginWidth = 0;
		introComposite1.setLayout(rowLayout1);
		introComposite1
				.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		final Label introLabel1 = new Label(introComposite1, SWT.TOP);
		introLabel1.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		introLabel1.setText(WIZARD_INTRO_TEXT);

		final Label introLabel2 = new Label(introComposite1, SWT.TOP);
		introLabel2.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		introLabel2
				.setText("wizard finds affected graphs you will need to fix the code. Here is how to do that:"
						+CtlCompatibilityCheckWizard.LINE_SEPARATOR + " ");
		
		final Label imageLabel = new Label(container, SWT.TOP);
		imageLabel.setImage(CHECK_IMAGE);
		imageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,	false));
		// With the horizontal fill set above, the white background spans the whole row behind the
		// image.
		imageLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		
		final Composite introComposite2 = new Composite(container, SWT.TOP);
		final RowLayout rowLayout2 = new RowLayout(SWT.HORIZONTAL);
		rowLayout2.marginBottom = 0;
		rowLayout2.marginHeight = 0;
		rowLayout2.marginLeft = 0;
		// The 100-pixel right margin narrows the width the row may use, so the closing labels wrap
		// before reaching the page's right edge.
		rowLayout2.marginRight = 100;
		rowLayout2.marginTop = 0;
		rowLayout2.marginWidth = 0;
		introComposite2.setLayout(rowLayout2);
		introComposite2
				.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		final Label label_1 = new Label(introComposite2, SWT.TOP);
		label_1.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.bold"));
		label_1
				.setText(CtlCompatibilityCheckWizard.LINE_SEPARATOR+"Now you are ready to perform this compatibility check on your projects.");

		final Label label_2 = new Label(introComposite2, SWT.TOP);
		label_2.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label_2.setText(CtlCompatibilityCheckWizard.LINE_SEPARATOR+"Hit Next> to continue to projects section.");


		// A wizard page must register its top-level control; completeness is set true
		// unconditionally because nothing on this page needs validating.
		setControl(container);
		setPageComplete(true);
	}

}
