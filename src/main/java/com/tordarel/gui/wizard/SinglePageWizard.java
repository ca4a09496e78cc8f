/*
 * Wizard that shows one given page with no Next or Back steps. Finish is enabled whenever the page
 * reports itself complete. performFinish only returns true, so the wizard closes on Finish without
 * doing any work of its own.
 */
package com.tordarel.gui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Class can be used to display arbitrary IWizardPage
 *
 */
public class SinglePageWizard extends Wizard implements IWizard {

	private IWizardPage page;
	
	public SinglePageWizard(IWizardPage pageToDisplay) {
		super();
		page = pageToDisplay;
	}
	
	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		addPage(page);
	}
	
	@Override
	public boolean canFinish() {
		return page.isPageComplete();
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Returning null for both neighbouring pages keeps navigation on the single page.
		return null;
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#getPreviousPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		return null;
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#needsPreviousAndNextButtons()
	 */
	@Override
	public boolean needsPreviousAndNextButtons() {
		return false;
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		return true;
	}

	/**
	 * @return the page
	 */
	public IWizardPage getPage() {
		return page;
	}
}
