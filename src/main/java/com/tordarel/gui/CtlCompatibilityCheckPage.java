/*
 * Builds the static introductory page of the CTL2 compatibility check wizard, which has no inputs.
 * It stacks row composites in a one-column grid, and each row holds labels that flow left to
 * right, so plain and bold fragments read as one sentence. Fonts are looked up by key in the
 * shared JFace font registry. Blank lines between paragraphs come from line separators appended to
 * label texts rather than from layout spacing. The page marks itself complete as soon as its
 * control exists.
 */
package com.tordarel.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * @brief Introductory what's-this page
 */
public class CtlCompatibilityCheckPage extends WizardPage {
	
	/**
	 * The title and description are fixed when the page is built; the title includes the product
	 * short name read at that moment.
	 */
	protected CtlCompatibilityCheckPage(String pageName) {
		super(pageName);
		setTitle(ProductCustomization.getShortProductName() + " Compatibility Check Wizard");
		setDescription("Version 3.2 compatibility check");
	}
	
	/**
	 * Each printed line gets its own row composite from createRowComposite, and the rows are added
	 * in reading order. A few rows hold text from more than one line, which relies on the row
	 * layout to place and wrap the pieces.
	 */
	public void createControl(Composite parent) {		
		Composite container = new Composite(parent, SWT.TOP);
		GridLayout gl = new GridLayout(1, false);
		// Rows touch vertically, so every visible gap between paragraphs comes from the trailing
		// separators inside label texts.
		gl.verticalSpacing = 0;
		container.setLayout(gl);
		
		Composite c1 = createRowComposite(container);
		
		Label label1 = new Label(c1, SWT.TOP);
		// Fonts are fetched by symbolic key from the global JFace registry, so these keys must be
		// registered there before this page is created.
		label1.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.big.bold"));
		// The leading separator adds space above the heading, and the two trailing ones leave a
		// blank line before the next row.
		label1.setText(CtlCompatibilityCheckWizard.LINE_SEPARATOR + "Welcome to " + ProductCustomization.getShortProductName() + " graph compatibility check!"
				+ CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		Composite c2 = createRowComposite(container);
		
		Label label2a = new Label(c2, SWT.TOP);
		label2a.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label2a.setText("With the " + ProductCustomization.getShortProductName() + " 3.2 release we have indroduced");
		
		Label label2b = new Label(c2, SWT.TOP);
		label2b.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.bold"));
		label2b.setText("some minor changes to CTL2 syntax");
		
		Composite c3 = createRowComposite(container);
		
		Label label3 = new Label(c3, SWT.TOP);
		label3.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label3.setText("(" + ProductCustomization.getShortProductName() + " Transformation Language used in some components to define transformation logic)"
				+ CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		// This label is placed in row c3 with the previous label rather than in a new row, so it
		// follows that label's trailing blank lines inside the same composite.
		Label label4a = new Label(c3, SWT.TOP);
		label4a.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label4a.setText("This new syntax may render some specifically designed graphs not runnable, but the fix is fairly easy.");
		
		Composite c4 = createRowComposite(container);
		
		Label label4b = new Label(c4, SWT.TOP);
		label4b.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label4b.setText("Relax - this ");
		
		Label label4c = new Label(c4, SWT.TOP);
		label4c.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.bold"));
		label4c.setText("occurs only in rare cases ");
		
		Label label4d = new Label(c4, SWT.TOP);
		label4d.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label4d.setText("so your graphs are most likely working fine." + CtlCompatibilityCheckWizard.LINE_SEPARATOR
				+ CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		Composite c5 = createRowComposite(container);
		
		Label label5 = new Label(c5, SWT.TOP);
		label5.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label5.setText("For more information please go through this wizard. In the next few steps it will explain the nature of the");
		
		Composite c6 = createRowComposite(container);
		
		Label label6 = new Label(c6, SWT.TOP);
		label6.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label6.setText("incompatibility and how to fix it. At the end, your selected " + ProductCustomization.getShortProductName() + " projects will be scanned for possible");
		
		Composite c7 = createRowComposite(container);
		
		Label label7 = new Label(c7, SWT.TOP);
		label7.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label7.setText("occurrences of this incompatibility." + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		// Row c9 holds five labels of mixed fonts; a SWT RowLayout wraps by default, so the
		// fragments continue onto further lines when the row is too narrow.
		Composite c9 = createRowComposite(container);
		
		Label label8a = new Label(c9, SWT.TOP);
		label8a.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.bold"));
		label8a.setText("Your graphs and data are safe - ");
		
		Label label8b = new Label(c9, SWT.TOP);
		label8b.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label8b.setText("this wizard will not alter your graphs or data you have in your workspace." + CtlCompatibilityCheckWizard.LINE_SEPARATOR 
				+ CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		Label label9a = new Label(c9, SWT.TOP);
		label9a.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.bold"));
		label9a.setText("Running this wizard is recommended ");
		
		Label label9b = new Label(c9, SWT.TOP);
		label9b.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label9b.setText("even if you are not familiar with CTL2 or writing your own code into");
		
		Label label10 = new Label(c9, SWT.TOP);
		label10.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label10.setText("graph components." + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		// This empty composite grabs the spare vertical space and sits at the bottom, which keeps
		// the text rows packed at the top of the page.
		Composite composite11 = new Composite(container, SWT.TOP);
		composite11.setLayout(new GridLayout(1, false));
		composite11.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
		
		// Registering the container as the page control is required by WizardPage, and the page is
		// complete at once because there is nothing to fill in.
		setControl(container);
		setPageComplete(true);
	}
	
	/**
	 * Returns a horizontal row container that fills the page width but takes no extra height. All
	 * margins are zeroed so that adjacent labels abut and look like one line of text.
	 */
	private Composite createRowComposite(Composite parentContainer) {
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		Composite labelsComposite = new Composite(parentContainer, SWT.TOP);
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.marginBottom = 0;
		rowLayout.marginHeight = 0;
		rowLayout.marginLeft = 0;
		rowLayout.marginRight = 0;
		rowLayout.marginTop = 0;
		rowLayout.marginWidth = 0;

		labelsComposite.setLayout(rowLayout);
		labelsComposite.setLayoutData(gd);
		return labelsComposite;
	}
	
	
}
