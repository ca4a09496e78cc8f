/*
 * Builds the final page of the CTL compatibility check wizard, which reports the outcome of a
 * scan. createControl only creates an empty one-column page and leaves it incomplete; showResult
 * must run afterwards to add either the guidance panel for warnings or the plain result panel.
 * Both panels end with the same summary labels from addSummaryLabels. Fonts and colors are looked
 * up by "CTLCompatibilityCheckWizard.*" keys in the JFace registries.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The last page of the compatibility check wizard.
 * 
 */
public class CheckFinishedWizardPage extends WizardPage {

	/**
	 * Loaded once for the class and shared by every instance of the page.
	 */
	private static final Image checkImage = IconRegistry.getImage("icons/ctl/CTL_check_wizard_page_five.gif");
	
	private Composite pageComposite;

	protected CheckFinishedWizardPage(String pageName) {
		super(pageName);

		setTitle(ProductCustomization.getShortProductName() + " Compatibility Check Wizard");
		setDescription("Check finished");
	}

	/**
	 * Returning null means the wizard offers no Back target from this page, so the scan pages
	 * cannot be revisited.
	 */
	@Override
	public IWizardPage getPreviousPage() {
		return null;
	}

	@Override
	public void createControl(Composite parent) {
		// Root of the page; showResult adds its panels as children here, so it needs createControl
		// to have run first.
		pageComposite = new Composite(parent, SWT.TOP);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginTop = 0;
		gl.marginWidth = 0;
		pageComposite.setLayout(new GridLayout(1, false));
		pageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		setControl(pageComposite);
		// Nothing in this class later marks the page complete.
		setPageComplete(false);
	}
	
	/**
	 * The panel is chosen by errorCount: 3 warnings in 10 graphs adds the guidance panel ending in
	 * "Incompatibility warnings found: 3", while 0 (or a negative count) adds only the summary
	 * with the no-incompatibility text. Each call appends a panel; earlier ones are not removed.
	 */
	public void showResult(int errorCount, int graphsScanned) {
		if (errorCount > 0) {
			addErrorsPanel(errorCount, graphsScanned);
		} else {
			addNoErrorsPanel(graphsScanned);
		}
	}

	/**
	 * Passes 0 as the error count, so the summary takes its green, no-warnings branch.
	 */
	private void addNoErrorsPanel(int graphsScanned) {
		Composite composite = new Composite(pageComposite, SWT.TOP);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		addSummaryLabels(composite, 0, graphsScanned);
	}
	
	/**
	 * Layout from top to bottom: two text rows, the check image, two instruction lines, then the
	 * summary. The row composites let labels with different fonts sit on one line, such as the
	 * bold "Problems view" between plain text.
	 */
	private void addErrorsPanel(int errorCount, int graphsScanned) {
		Composite top1 = createRowComposite(pageComposite);
		Label label1 = new Label(top1, SWT.TOP);
		label1.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label1.setText("The wizard has finished scanning your projects." + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		Composite top2 = createRowComposite(pageComposite);
		Label label2a = new Label(top2, SWT.TOP);
		label2a.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label2a.setText("Navigate to ");
		Label label2b = new Label(top2, SWT.TOP);
		label2b.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.bold"));
		label2b.setText("Problems view ");
		Label label2c = new Label(top2, SWT.TOP);
		label2c.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label2c.setText("and check for compatibility warnings. (Window -> Show view -> Problems)" + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		Label label3 = new Label(pageComposite, SWT.TOP);
		label3.setImage(checkImage);
		label3.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			
		// Horizontal row with zero margins holding the two instruction labels side by side.
		Composite center = new Composite(pageComposite, SWT.TOP);
		RowLayout rlcenter = new RowLayout(SWT.HORIZONTAL);
		rlcenter.marginBottom = 0;
		rlcenter.marginHeight = 0;
		rlcenter.marginLeft = 0;
		rlcenter.marginRight = 0;
		rlcenter.marginTop = 0;
		rlcenter.marginWidth = 0;
		center.setLayout(rlcenter);
		center.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label label5 = new Label(center, SWT.TOP);
		label5.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label5.setText(CtlCompatibilityCheckWizard.LINE_SEPARATOR + "To fix a problem, double-click an entry and wait for the corresponding graph to open." + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		Label label6 = new Label(center, SWT.TOP);
		label6.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label6.setText("Then edit the component mentioned in \"Location\" column and fix the CTL code." + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		
		// Grabs the remaining vertical space and aligns bottom-left, which pushes the summary
		// labels toward the foot of the page.
		Composite down = new Composite(pageComposite, SWT.TOP);
		down.setLayout(new GridLayout(1, false));
		down.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, true));
		
		addSummaryLabels(down, errorCount, graphsScanned);
	}
	
	/**
	 * Adds three labels under the parent: the scanned-graph count, the warning count in a big bold
	 * font, and a hint about rerunning the wizard. The trailing line separators add blank lines of
	 * vertical spacing.
	 */
	private void addSummaryLabels(Composite parent, int errorCount, int graphsScanned) {
		Label graphsScannedLabel = new Label(parent, SWT.TOP);
		graphsScannedLabel.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, true));
		graphsScannedLabel.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		graphsScannedLabel.setText("Graphs scanned: " + String.valueOf(graphsScanned));
		Label errorCountLabel = new Label(parent, SWT.TOP);
		errorCountLabel.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, true));
		errorCountLabel.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.big.bold"));
		// Positive counts get the yellow warning text with the number; zero or less gets the green
		// message.
		if (errorCount > 0) {
			errorCountLabel.setForeground(JFaceResources.getColorRegistry().get("CTLCompatibilityCheckWizard.yellow"));
			errorCountLabel.setText("Incompatibility warnings found: " + String.valueOf(errorCount) + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		} else {
			errorCountLabel.setForeground(JFaceResources.getColorRegistry().get("CTLCompatibilityCheckWizard.green"));
			errorCountLabel.setText("No incompatibilies were found" + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR + CtlCompatibilityCheckWizard.LINE_SEPARATOR);
		}
		Label label7 = new Label(parent, SWT.TOP);
		label7.setLayoutData(new GridData(SWT.LEFT, SWT.END, false, true));
		label7.setFont(JFaceResources.getFontRegistry().get("CTLCompatibilityCheckWizard.plain"));
		label7.setText("You can run this wizard manually again any time from Help > CTL Compatibility Check"); 
	}

	/**
	 * Returns a full-width composite with a horizontal RowLayout and all margins zeroed, so its
	 * labels flow on one line without padding.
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
