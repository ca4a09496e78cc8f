/*
 * Export wizard for graph files: it remembers page options in a named dialog-settings section,
 * builds one GraphExportWizardPage from the workbench selection, and on finish hands the chosen
 * graphs, output directory and option flags to a GraphExporter. The exporter runs in the wizard
 * container with a progress monitor. Page values are saved only after a run that is neither
 * interrupted nor failed, and a non-OK exporter status keeps the wizard open.
 */
package com.tordarel.gui.export;

import com.tordarel.gui.GuiPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This wizard exports the selected graph (*.grf) files into an output directory.
 */
public class GraphExportWizard extends Wizard implements IExportWizard {

	/**
	 * Set by addPages and read again in performFinish, so finishing depends on addPages having run
	 * first.
	 */
	GraphExportWizardPage page;
	IStructuredSelection selection;

	public GraphExportWizard() {
		// Required because performFinish runs the export through the container with a progress
		// monitor.
		setNeedsProgressMonitor(true);
		setWindowTitle("Export graph");
		initDialogSettings();
	}

	/* Use a section of the plug-in's dialog settings */
	private void initDialogSettings() {
		// Settings live in a named section of the plug-in's dialog settings, so page
		// values persist across wizard runs.
		AbstractUIPlugin plugin = GuiPlugin.getDefault();
		IDialogSettings workbenchSettings = plugin.getDialogSettings();

		IDialogSettings section = workbenchSettings.getSection("GraphExportWizard");
		if (section == null) {
			section = workbenchSettings.addNewSection("GraphExportWizard");
		}
		setDialogSettings(section);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {
		page = new GraphExportWizardPage(selection);
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		boolean finished = true;
		List<IFile> graphs = page.getSelectedGraphs();

		GraphExporter op = null;
		try {
			op = new GraphExporter(graphs, page.getOutputDirectory(), page, getShell());

			op.setStripGui(page.isStripGuiTags());
			op.setInsertMetadata(page.isInsertMetadata());
			op.setInsertConnections(page.isInsertConnections());
			op.setInsertParameters(page.isInsertParameters());
			op.setInsertSequence(page.isInsertSequences());
			op.setInsertLookup(page.isInsertLookups());

			// fork=false runs the operation in the UI thread; cancelable=true lets the user
			// cancel, which ends in InterruptedException.
			getContainer().run(false, true, op);
		} catch (InvocationTargetException e) {
			finished = false;
			// The container wraps any exception thrown by the operation, so the cause holds the
			// real error message.
			MessageDialog.openError(getShell(), "Operation error", e.getCause().getMessage());
			e.printStackTrace();
		} catch (InterruptedException e) {
			finished = false;
		}

		if (finished) { // Store settings for next time
			page.saveWidgetValues();
		}

		// Problems collected by the exporter in its status are reported even when the run itself
		// finished; returning false keeps the wizard open.
		IStatus status = op.getStatus();
		if (!status.isOK()) {
			ErrorDialog.openError(getContainer().getShell(), "Export Problems", null, status);
			return false;
		}

		return finished;
	}
}
