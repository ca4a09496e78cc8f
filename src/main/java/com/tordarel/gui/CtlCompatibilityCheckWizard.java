/*
 * A five-page wizard that checks CTL compatibility across the projects chosen on its fourth page.
 * Moving from the project page to the results page triggers the check: each project is searched
 * recursively for grf files, and each graph is loaded and passed to CompatibilityMarkers. The
 * check counts the checked and problem graphs into shared fields and hands the problems found back
 * to CompatibilityMarkers for reporting. The results page then shows the two counts, and Finish
 * becomes available only after that.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.utils.CompatibilityMarkers;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * This wizard runs CTL compatibility check over selected projects. Projects to
 * be checked are selected by user in {@link ProjectSelectionPage}. However,
 * actual transformations in a graph are inspected by {@link CompatibilityMarkers}.
 */
public class CtlCompatibilityCheckWizard extends Wizard {
	
	final static String LINE_SEPARATOR = System.getProperty("line.separator");

	final static String PLAIN_FONT_KEY = "CTLCompatibilityCheckWizard.plain";

	final static String BOLD_FONT_KEY = "CTLCompatibilityCheckWizard.bold";

	final static String BIG_BOLD_FONT_KEY = "CTLCompatibilityCheckWizard.big.bold";
	
	final static String YELLOW_COLOR_KEY = "CTLCompatibilityCheckWizard.yellow";

	final static String GREEN_COLOR_KEY = "CTLCompatibilityCheckWizard.green";

	static {
		// Class loading reads the font of the display's active shell, so the class must first be
		// used while a shell is active. Only the first FontData entry is restyled: a 9 point
		// default becomes bold and 11 point bold.
		JFaceResources.getColorRegistry().put(YELLOW_COLOR_KEY, new RGB(188,190,60));
		JFaceResources.getColorRegistry().put(GREEN_COLOR_KEY, new RGB(4,214,84));
		//clone plain font data from the default font
		FontData[] data = Display.getDefault().getActiveShell().getFont().getFontData().clone();
		JFaceResources.getFontRegistry().put(PLAIN_FONT_KEY, data);
		//produce bold font from the default font
		data = Display.getDefault().getActiveShell().getFont().getFontData().clone();
		data[0].setStyle(SWT.BOLD);
		JFaceResources.getFontRegistry().put(BOLD_FONT_KEY, data);
		//produce big bold font
		data = Display.getDefault().getActiveShell().getFont().getFontData().clone();
		data[0].setStyle(SWT.BOLD);
		data[0].setHeight(data[0].getHeight() + 2);
		JFaceResources.getFontRegistry().put(BIG_BOLD_FONT_KEY, data);
	}
	
	private CtlCompatibilityCheckPage introPage;
	
	private WizardPage optionsPage;
	
	private WizardPage summaryPage;

	private ProjectSelectionPage projectPage;
	
	private CheckFinishedWizardPage resultsPage;
	
	/**
	 * Set once the results page has been filled; canFinish depends on it.
	 */
	private boolean resultsShown = false;
	
	/**
	 * Graphs with at least one problem component, reset at the start of each check run.
	 */
	private int problemGraphCount = 0;
	
	/**
	 * Every grf file processed, including ones that failed to load, reset at the start of each
	 * run.
	 */
	private int checkedGraphCount = 0;
	
	public CtlCompatibilityCheckWizard() {
		super();
		setWindowTitle("CTL Compatibility Check Wizard");
		setNeedsProgressMonitor(true);
		setHelpAvailable(false);
	}

	@Override
	public void addPages() {
		// The order of the addPage calls sets the wizard's page order, and the listener below
		// relies on the project page being followed by the results page.
		introPage = new CtlCompatibilityCheckPage ("1");
		optionsPage = new CtlCompatibilityCheckWizardPage("2");
		summaryPage = new CompatibilityCheckPage("3");
		projectPage = new ProjectSelectionPage("4");
		resultsPage = new CheckFinishedWizardPage("5");
		
		addPage(introPage);
		addPage(optionsPage);
		addPage(summaryPage);
		addPage(projectPage);
		addPage(resultsPage);
	}
	
	@Override
	public void setContainer(IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
		
		// The trigger is attached only when the container is a WizardDialog. In any other
		// container the check never runs and Finish stays disabled.
		if (wizardContainer instanceof WizardDialog) {
			((WizardDialog)wizardContainer).addPageChangingListener(new IPageChangingListener() {
				
				@Override
				public void handlePageChanging(PageChangingEvent event) {
					// The check runs inside the page-changing event, so the results page is filled
					// before it appears. This path is taken even when the check reported an error,
					// in which case the counts shown are whatever was reached.
					if (event.getCurrentPage().equals(projectPage) && event.getTargetPage().equals(resultsPage)) {
						runCompatibilityCheck();
						
						//the check runs first, then the results page presents the counted graphs
						resultsShown  = true;
						getContainer().updateButtons();
						resultsPage.showResult(problemGraphCount, checkedGraphCount);
						((Composite) resultsPage.getControl()).layout();
					}
				}
			});
		}
	}
	
	@Override
	public boolean canFinish() {
		return resultsShown;
	}
	
	@Override
	public boolean performFinish() {
		return true;
	}
	
	@Override
	public boolean performCancel() {
		return true;
	}
	
	/**
	 * Collects all graphs (grf files) in the container.
	 * @param container e.g. project
	 * @param grfFiles all grf files contained in the container
	 */
	private void collectGrfFiles(IContainer container, Collection<IFile> grfFiles) {
		// The extension match ignores case, so "GRF" files are collected too. Files without an
		// extension are skipped via the null test.
		if (container instanceof IFile && ((IFile) container).getFileExtension() != null && ((IFile) container).getFileExtension().equalsIgnoreCase("grf")) {
			grfFiles.add((IFile) container);
		}
		
		IResource[] children = null;
		try {
			// A container whose members cannot be read is skipped with its whole subtree, without
			// any report.
			children = container.members();
		} catch (CoreException e) {
			//does not explore children
			return;
		}
		
		if (children != null) {
			for (IResource child : children) {
				// Only folders are descended into; other child resource types are ignored.
				if (child instanceof IFile && ((IFile) child).getFileExtension() != null && ((IFile) child).getFileExtension().equalsIgnoreCase("grf")) {
					grfFiles.add((IFile) child);
				} else if (child instanceof IFolder) {
					this.collectGrfFiles((IFolder) child, grfFiles);
				}
			}
		}
	}
	
	/**
	 * Runs CTL compatibility check over selected projects
	 */
	@SuppressWarnings({ "unused", "restriction" })
	private void runCompatibilityCheck() {
		//graphs with incompatible CTL mapped to the components causing the problems
		final Map<IFile, Set<ComponentWarning>> problemComponents = new HashMap<IFile, Set<ComponentWarning>>();
		// Resetting here makes a repeated transition to the results page count from zero.
		problemGraphCount = 0;
		checkedGraphCount = 0;
		
		try {
			final List<IProject> selectedProjects = projectPage.getCheckedProjects();
			// The work runs forked with cancel disabled, and run returns only when it is finished.
			// This is why the map and the counters are complete when reportProblems and the
			// results page read them.
			getContainer().run(true, false, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					int worked = 0;
					
					// One tick per project plus one. Each project's sub-monitor is given as many
					// parent ticks as its one-based position in the list.
					monitor.beginTask("CTL Compatibility Check", selectedProjects.size() + 1);
					monitor.worked(worked);
					
					for (IProject project: selectedProjects) {
						worked++;
						monitor.setTaskName("Project " + project.getName());
						int subTaskId = worked;

						List<IFile> xmlFiles = new ArrayList<IFile>();
						collectGrfFiles(project, xmlFiles);
						checkGraphs(new SubProgressMonitor(monitor, subTaskId), subTaskId, xmlFiles);
						
						monitor.worked(worked);
					}
					
					monitor.done();
				}
				
				private void checkGraphs(IProgressMonitor monitor, int subTaskId, List<IFile> xmlFiles) {
					monitor.beginTask("Checking graphs ", xmlFiles.size());
					int worked = 0;
					
					for (IFile file : xmlFiles) {
						// Counted before loading, so a graph that throws still adds to the checked
						// total.
						checkedGraphCount++;
						worked++;
						
						ETLGraph graph = null;
						try {
							monitor.subTask(worked + " of " + xmlFiles.size() + " graphs checked. Processing graph " + file.getName());
							graph = GraphModelProvider.loadModel(file.getContents(), file.getProject());
							
							Set<ComponentWarning> problems = CompatibilityMarkers.findProblemComponents(graph);
							 // Only graphs with a non-empty problem set enter the map and raise
							 // the problem count.
							 if (!problems.isEmpty()) {
								 problemComponents.put(file, problems);
                                 problemGraphCount++;
                             }
						 } catch (Exception e) {
							 // A graph that cannot be loaded or inspected gets a high-priority
							 // error marker carrying the exception message, instead of stopping
							 // the loop.
							 try {
								 IMarker marker = file.createMarker("com.tordarel.gui.CloverCTLCompatibilityMarker");
								 marker.setAttribute(IMarker.MESSAGE, "Cannot check CTL transformations." + " Reason: " + e.getMessage());
								 marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
								 marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
							} catch (CoreException ex) {
							// If even the marker cannot be created, the failure goes only to the
							// plugin log, and the loop continues with the next file.
							IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
							"Cannot initialize CTL Compatibility Check wizard.: " + e.getMessage(), e);
								GuiPlugin.getDefault().getLog().log(status);
							}
						}
					}
					
					monitor.done();
				}
			});
			// Problems are reported once, after all projects finish, from the map filled on the
			// worker thread.
			CompatibilityMarkers.reportProblems(problemComponents);
		} catch (Exception e) {
			// Any failure of the run, including an exception wrapped from the worker, is shown to
			// the user in an error dialog.
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
					"Cannot initialize CTL Compatibility Check wizard.: " + e.getMessage(), e);
			ErrorDialog.openError(Display.getDefault().getActiveShell(), "Error", "Cannot initialize CTL Compatibility Check wizard.", status);
			return;
		}
	}
}
