package com.tordarel.gui.wizard.graph;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.license.LicenseCheck;
import com.tordarel.gui.license.LicenseCheckConfiguration;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * <code>NewGraphWizard</code> is the main class of the TordaRel graph wizard. It starts the "New Graph" 
 * wizard on Graph page. It collects all the information necessary for a graph creating
 * and it also creates the graph using this information.
 * The wizard consists of two pages:
 * <ul><li>name, description and project selection and optionally inclusion of parameters from a file implemented in the NewGraphNamePage class</li>
 * <li>file or project to store the graph - implemented in the OutputPage class.</li>
 * </ul>
 */

public class NewGraphWizard extends Wizard implements INewWizard {
	/**
	 * The name page must be configured with this output page before either is added, since it
	 * pushes container and file name defaults into it.
	 */
	protected OutputPage outPage;
	protected NewGraphNamePage namePage;
	private IStructuredSelection selection;
	private IWorkbench workbench;

	private String defaultName;
	private String defaultFileExtension;

	private IFile newFile;
	private String graphLabel;
	private String graphDirectoryProperty = ProjectDirs.GRAPH_DIR.getPropertyName();
	private String errorMessage;


	@Override
	public void addPages() {		
		outPage = new OutputPage(selection);	
		namePage = new NewGraphNamePage(graphLabel, true);
		// configureParameterTransition must run before setDefaultName and before the page's
		// controls are created, because it sets the container that createControl and validate rely
		// on.
		namePage.configureParameterTransition(selection, outPage, graphDirectoryProperty);
		namePage.setDefaultName(defaultName);
		namePage.setWizardErrorMessage(errorMessage);
		if (defaultFileExtension != null) {
			namePage.setDefaultFileExtension(defaultFileExtension);
		}
		addPage(namePage);
		addPage(outPage);
	}
	
	
	/**
	 * Sets the default content of the name field of the first page. 
	 */
	public void setDefaultName(String name) {
		defaultName = name;
	}
	
	public void setDefaultFileExtension(String defaultFileExtension) {
		this.defaultFileExtension = defaultFileExtension;
	}
	/*
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench aWorkbench, IStructuredSelection currentSelection) {
		// The license check runs before addPages, so its error message is already set when it is
		// handed to the name page, which then stays incomplete.
		checkLicense();
		workbench = aWorkbench;
		selection = currentSelection;
		setWindowTitle(GraphWizardMessages.NewGraphWizard_newETLGraphWizard);
	}
	
	protected void checkLicense() {
		if (!LicenseCheck.isLicensed(GuiPlugin.getCloverProduct().getProductId(), GuiPlugin.getMajorVersion(), GuiPlugin.getMinorVersion(), "com.tordarel.gui", 
				new LicenseCheckConfiguration(GraphWizardMessages.NewGraphWizard_newGraph))) {
			setErrorMessage(GraphWizardMessages.NewGraphWizard_failedToCreateGraph);
		}
	}
	
	/*
	 * @see Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		ETLGraph model = namePage.getGraph();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			GraphModelProvider.storeModel(bos, model);
			bos.close();
		} catch (IOException e) {
			// IOException from an in-memory stream is converted to an unchecked exception since
			// performFinish cannot report it.
			throw new IllegalStateException(GraphWizardMessages.NewGraphWizard_IOError + e.getMessage());
		}
		
		outPage.setInitialContents(bos.toByteArray());
		
		newFile = outPage.createNewFile();
		// A null file leaves the wizard open with an error on the output page instead of
		// finishing.
		if (newFile == null) {
			outPage.setErrorMessage(GraphWizardMessages.NewGraphWizard_failedToCreateGraphFile);
			return false;
		}

		try {
			IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
			IWorkbenchPage page = workbenchWindow.getActivePage();
			// With no active page the file is still created and the wizard finishes successfully;
			// only the editor is not opened.
			if (page != null) {
				IDE.openEditor(page, newFile, true);
			}
			return true;
		} catch (PartInitException e) {
			// failed to open the editor
			e.printStackTrace();
			return false;
		}
	}

	public IFile getNewFile() {
		return newFile;
	}

	public void setGraphLabel(String graphLabel) {
		this.graphLabel = graphLabel;
	}

	public void setGraphDirectoryProperty(String graphDirectoryProperty) {
		this.graphDirectoryProperty = graphDirectoryProperty;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
