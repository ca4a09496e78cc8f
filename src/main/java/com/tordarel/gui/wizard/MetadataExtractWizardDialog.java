/*
 * Wizard dialog that saves a DBConnectionPage's state when Next is pressed on that page. It also
 * attaches the "MetadataWizardDialog" help context to the dialog area and keeps the progress
 * monitor hidden at zero height.
 */
package com.tordarel.gui.wizard;

import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.wizard.dbconnection.DBConnectionPage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MetadataExtractWizardDialog extends WizardDialog{

	public MetadataExtractWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		IWizardPage pg=getCurrentPage();
		if (pg!=null && pg instanceof DBConnectionPage) {
			// The state is saved before super runs, while the page is still the current one.
			if (buttonId==IDialogConstants.NEXT_ID) {
				((DBConnectionPage)pg).saveState();
			}
		}
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Control ctrl = super.createDialogArea(parent);
		// Called for its side effect of hiding the monitor as the dialog area is built.
		this.getProgressMonitor();
		
		HelpSupport.setHelp(ctrl, "MetadataWizardDialog"); //$NON-NLS-1$
		return ctrl;
	}

	@Override
	protected IProgressMonitor getProgressMonitor() {
		// Each call applies the zero height and hidden state again. The cast throws unless
		// WizardDialog's monitor is a ProgressMonitorPart.
		ProgressMonitorPart monitor = (ProgressMonitorPart) super.getProgressMonitor();
		
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 0;
		monitor.setLayoutData(gridData);
		monitor.setVisible(false);
		return monitor;
	}
	
}
