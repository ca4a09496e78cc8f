package com.tordarel.gui.export;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;

/**
 * Export wizard page listing the workspace files of the given extensions to choose from; the
 * subclass adds its own controls below the list.
 */
public abstract class AbstractWizardPage extends WizardExportResourcesPage {

	private final String[] extensions;

	protected AbstractWizardPage(String pageName, IStructuredSelection selection, String[] extensions) {
		super(pageName, selection);
		this.extensions = extensions;
	}

	protected abstract void createPageControl(Composite parent);

	@Override
	protected void createDestinationGroup(Composite parent) {
		// The slot for the destination group holds the subclass's own controls instead.
		createPageControl(parent);
	}

	@Override
	protected boolean hasExportableExtension(String resourceName) {
		for (String extension : extensions) {
			// Extensions are given without a dot. Matching is case-sensitive, so "a.XML" does not
			// match "xml".
			if (resourceName.endsWith("." + extension)) return true;
		}
		return false;
	}
}
