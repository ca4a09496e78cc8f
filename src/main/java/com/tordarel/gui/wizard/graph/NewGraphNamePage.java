/*
 * Builds the first page of the new-graph wizard, where the user enters a graph name and
 * description, picks a project when the selection gave none, and can point to a parameter file to
 * include. configureParameterTransition must run before createControl: it stores the selection,
 * the following OutputPage and the directory property, and sets container to a project from the
 * selection or to the workspace root. Widget listeners copy text into the ETLGraph model, call
 * validate, and pass the parameter file's workspace path to the OutputPage so it can pick a
 * default target folder. validate sets the error message, and isPageComplete depends only on that
 * message. getNextPage rebuilds the graph from the fields and gives the OutputPage a file name
 * made of the name and the extension.
 */
package com.tordarel.gui.wizard.graph;

import com.tordarel.commons.Assert;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.FileUtils;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ProjectUtils;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.GraphNameVerifyListener;
import com.tordarel.gui.wizard.OutputPage;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDE;

/**
 * Provides the name, description and chosen project for a new graph.
 * 
 */
public class NewGraphNamePage extends WizardPage {
	
	private String graphLabel;
	private Text nameText;
	private Text descriptionText;
	private Text paramsFileText;
	private Combo projectCombo;
	private Button inclusionButton;
	private Label paramsFileLabel;
	private Button browseButton;
	
	private IStructuredSelection selection;
	private OutputPage outputPage;
	private String dirProperty;
	private String defaultName;
	private String fileExtension = "grf";
	/** Wizard page error message. See {@link #setErrorMessage(String)}.*/
	private String wizardErrorMessage;
	/**
	 * Created in the constructor so the text listeners have a model to write into, and replaced by
	 * a freshly built model in getNextPage.
	 */
	private ETLGraph graph;
	/**
	 * When false, the parameter-file controls are never created, and every use of inclusionButton
	 * and paramsFileText is guarded by this flag.
	 */
	private boolean hasAssociatedProject;
	/**
	 * Either a project found in the selection or the workspace root. It switches to a project when
	 * one is chosen in the combo, and parameter-file paths are resolved against it.
	 */
	private IContainer container;

	public NewGraphNamePage(boolean hasAssociatedProject) {
		this(null, hasAssociatedProject);
	}
	
	public NewGraphNamePage(String graphLabel, boolean hasAssociatedProject) {
		// Title and page name use the same formatted text, with labelOrDefault substituting the
		// standard label when graphLabel is null.
		super(MessageFormat.format(GraphWizardMessages.NewGraphNamePage_createNewLabel, labelOrDefault(graphLabel)), 
				MessageFormat.format(GraphWizardMessages.NewGraphNamePage_createNewLabel, labelOrDefault(graphLabel)), IconRegistry.getDescriptor("icons/editor64.png"));

		this.graphLabel = labelOrDefault(graphLabel);
		setDescription(MessageFormat.format(GraphWizardMessages.NewGraphNamePage_setNameDescription, this.graphLabel));

		graph = GraphModelProvider.createModel();
		graph.setPropertyValue("showComponentDetails", new ExBoolean(true));
		
		this.hasAssociatedProject = hasAssociatedProject;
	}
	
	private static String labelOrDefault(String graphLabel) {
		return graphLabel != null ? graphLabel : GraphWizardMessages.NewGraphNamePage_ETLGraphLabel;
	}
	
	/** Sets initial content of name field.*/
	public void setDefaultName(String name) {
		defaultName = name;
	}
	
	private class PropertyTextListener implements ModifyListener {
		private String propertyName;

		public PropertyTextListener(String propertyName) {
			this.propertyName = propertyName;
		}

		@Override
		public void modifyText(ModifyEvent e) {
			// Mirrors the edited text into the graph property named at construction, then
			// revalidates so the error message follows each keystroke.
			graph.setPropertyValue(propertyName, new ExString(((Text) e.widget).getText()));
			validate();
		}
	}
	
	private String[] getProjectNames(IProject[] projects) {
		String[] names = new String[projects.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = projects[i].getName();
		}
		return names;
	}
	
	private class ParamsFileTextListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			validate();
			// Revalidates first, then re-derives the OutputPage default location from the
			// parameter file. toWorkspacePath gives an empty string when the file is not found
			// under container.
			outputPage.setDefaultByProjectProperty(selection, dirProperty, toWorkspacePath(((Text) e.widget).getText()));
		}
		
	}
	
	/*
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);

		GridLayout gl = new GridLayout();
		gl.numColumns = 3;
		gl.verticalSpacing = 10;
		composite.setLayout(gl);

		
		/* Name */
		Label label = new Label(composite, SWT.NULL);
		label.setText(GraphWizardMessages.NewGraphNamePage_name);
		label.setLayoutData(new GridData(GridData.BEGINNING));

		nameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(769);
		gd.horizontalIndent = 15;
		gd.horizontalSpan = 2;
		nameText.setLayoutData(gd);
		
		// The default name is set before the modify listener is attached, so it does not reach the
		// graph here. The validate call at the end of createControl still checks it.
		if (defaultName != null) {
			nameText.setText(defaultName);
		}

		nameText.addModifyListener(new PropertyTextListener(ETLGraph.NAME_PROPERTY));
		nameText.addVerifyListener(GraphNameVerifyListener.getInstance());
		
		
		/* Project */
		if (container != null && container.getType() != IResource.PROJECT) {
			label = new Label(composite, SWT.NULL);
			label.setText(GraphWizardMessages.NewGraphNamePage_project);
			label.setLayoutData(new GridData(GridData.BEGINNING));
	
			projectCombo = new Combo(composite, SWT.SINGLE | SWT.BORDER);
			gd = new GridData(769);
			gd.horizontalIndent = 15;
			gd.horizontalSpan = 2;
			projectCombo.setLayoutData(gd);
	
			projectCombo.setItems(getProjectNames(ProjectUtils.getCloverProjects()));
			
			projectCombo.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Names are looked up at the workspace root. Text that matches no project,
					// such as a partly typed name, leaves container and the output page unchanged.
					IResource resource = container.getWorkspace().getRoot().findMember(projectCombo.getText());  
					if (resource != null && resource.getType() == IResource.PROJECT) {
						container = (IProject) resource;
						outputPage.setBasicProject((IProject)container);
						// paramsFileText is null when hasAssociatedProject is false, so the
						// default parameter file name is used in that case.
						outputPage.setDefaultByProjectProperty(selection, dirProperty, toWorkspacePath(paramsFileText == null ? "workspace.prm" : paramsFileText.getText()));
						validate();
					}
				}
			});
		}
		
		
		/* Description */
		label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData(769);
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);

		
		label = new Label(composite, SWT.NULL);
		label.setText(GraphWizardMessages.NewGraphNamePage_description);
		gd = new GridData(GridData.BEGINNING);
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);

		descriptionText = new Text(composite, SWT.MULTI | SWT.BORDER);
		gd = new GridData(1809);
		gd.horizontalSpan = 3;
		descriptionText.setLayoutData(gd);

		descriptionText.addModifyListener(new PropertyTextListener(ETLGraph.DESCRIPTION_PROPERTY));
		
		// Button and text field for parameters referendce
		if (hasAssociatedProject) {
			// Default parameter file name, resolved relative to container by toWorkspacePath and
			// isExistingResource.
			String projectParameterFile = "workspace.prm";
			/* Separator */
			label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
			gd = new GridData(769);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);
	
			
			inclusionButton = new Button(composite, SWT.CHECK);
			inclusionButton.setText(GraphWizardMessages.NewGraphNamePage_inclusionOfParamsFromExternalFile);
			inclusionButton.setSelection(!projectParameterFile.equals(""));
			inclusionButton.setEnabled(hasAssociatedProject);
			inclusionButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean allowInclusion = inclusionButton.getSelection();
					browseButton.setEnabled(allowInclusion);
					paramsFileText.setEnabled(allowInclusion);
					paramsFileLabel.setEnabled(allowInclusion);
					if (allowInclusion) {
						outputPage.setDefaultByProjectProperty(selection, dirProperty, toWorkspacePath(paramsFileText.getText()));
					}
					else {
						// With inclusion off, nulls are passed so that neither a directory
						// property nor a parameter file steers the output page's default location.
						outputPage.setDefaultByProjectProperty(selection, null, null);
					}
					validate();
				}
			});
			gd = new GridData(769);
			gd.horizontalSpan = 3;
			inclusionButton.setLayoutData(gd);
		
			
			paramsFileLabel = new Label(composite, SWT.NULL);
			paramsFileLabel.setText(GraphWizardMessages.NewGraphNamePage_parametersFile);
			
			paramsFileText = new Text(composite, SWT.SINGLE | SWT.BORDER);
			gd = new GridData(769);
			paramsFileText.setLayoutData(gd);
			paramsFileText.setText(projectParameterFile);
			paramsFileText.addModifyListener(new ParamsFileTextListener());
			
			browseButton = new Button(composite, SWT.NULL);
			browseButton.addSelectionListener(new SelectionAdapter() {
	
				@Override
				public void widgetSelected(SelectionEvent e) {
					browse();
				}
				
			});
			browseButton.setText(GraphWizardMessages.NewGraphNamePage_browse);
			// With no default file the box starts unchecked, so the path controls start disabled
			// to match the listener's behaviour.
			if (projectParameterFile.equals("")) {
				browseButton.setEnabled(false);
				paramsFileText.setEnabled(false);
				paramsFileLabel.setEnabled(false);
			}
		}
		

		setControl(composite);
		// Runs once after all widgets exist, so an empty name or a missing parameter file blocks
		// Next from the start.
		validate();
	}
	
	/*
	 * Disables and hides the parameters inclusion checkbox.
	 */
	public void disableParametersInclusionButton() {
		// Only valid after createControl has run with hasAssociatedProject true. Otherwise
		// inclusionButton is still null. Once disabled, validate skips the parameter-file check
		// because it tests getEnabled.
		inclusionButton.setEnabled(false);
		inclusionButton.setVisible(false);
	}
	
	/**
	 * Tries four lookups in order and stops at the first hit: relative to container, then relative
	 * to the workspace root (both must be existing files), then the local file system, and finally
	 * ResourceUtil when container is a project.
	 */
	private boolean isExistingResource(String userInput) {
		if (userInput == null || userInput.length() == 0) {
			return false;
		}
		
		IResource resource = container.findMember(new Path(userInput));
		if (resource == null) {
			resource = container.getWorkspace().getRoot().findMember(new Path(userInput));
		}
		if (resource != null && resource.exists() && resource.getType() == IResource.FILE) {
			return true;
		}
		File file = new File(userInput);
		if (file.exists()) {
			return true;
		}

		if (container instanceof IProject) {
			ICommonResource comResource = ResourceUtil.getResource(new ResourceLoader((IProject)container), null, userInput);
			if (comResource != null) {
				return comResource.exists();
			}
		}
		return false;
	}
	
	/* Name Page Validations */
	private void validate() {
		// An error set from outside, such as a failed check in the wizard, blocks the page
		// whatever the user types, and later checks are skipped.
		if (!StringUtils.isEmpty(wizardErrorMessage)) {
			setErrorMessage(wizardErrorMessage);
			setPageComplete(false);
			return;
		}
				
		String name = nameText.getText();
		if (StringUtils.isEmpty(name)) {
			setErrorMessage(MessageFormat.format(GraphWizardMessages.NewGraphNamePage_graphNameMissing, graphLabel));
			setPageComplete(false);
			return;
		}
		
		// Uses a different StringUtils class from the imported one, referenced by its full name,
		// for the graph-name syntax check.
		if (!org.aldetec.util.string.StringUtils.isValidGraphName(name)) {
			setErrorMessage(MessageFormat.format(GraphWizardMessages.NewGraphNamePage_invalidGraphName, graphLabel));
			setPageComplete(false);
			return;
		}

		// The file passes if either the raw text or its workspace path resolves. For example, with
		// container set to project "p", the text "workspace.prm" also becomes "/p/workspace.prm".
		if (hasAssociatedProject && inclusionButton.getSelection() && inclusionButton.getEnabled() 
				&& !isExistingResource(paramsFileText.getText()) && !isExistingResource(toWorkspacePath(paramsFileText.getText()))) {
			setErrorMessage(GraphWizardMessages.NewGraphNamePage_parameterDoesNotExist);
			setPageComplete(false);
			return;
		}
		
		setErrorMessage(null);
		setPageComplete(true);
	}
	
	/** Related project for parameters and info about its existence. */
	public boolean getHasAssociatedProject() {
		return hasAssociatedProject;
	}
	
	@Override
	public boolean canFlipToNextPage() {
		// isPageComplete is overridden to depend on the error message, so this reflects the last
		// validate result.
		if (!isPageComplete()) {
			return false;
		}
		
		IWizard wizard = getWizard();
		if (wizard == null) {
			return false;
		}
		
		return wizard.getNextPage(this) != null;
	}
	
	
	/**
	 * Sets the error message for the wizard.
	 *
	 * @param wizardErrorMessage the error message
	 */
	public void setWizardErrorMessage(String wizardErrorMessage) {
		this.wizardErrorMessage = wizardErrorMessage;
	}
		
	@Override
	public IWizardPage getNextPage() {
		if (!isPageComplete()) {
			return null;
		}

		IWizard wizard = getWizard();
		if (wizard == null) {
			return null;
		}
		
		IWizardPage nextPage = wizard.getNextPage(this);
		if (nextPage == null) {
			return null;
		}
		
		// Only an OutputPage is expected after this page. Any other page type triggers
		// Assert.fail.
		if (nextPage instanceof OutputPage) {			
			// The model is rebuilt from scratch on each transition, so going Back and Next again
			// does not add a second parameter element or keep stale values.
			graph = GraphModelProvider.createModel();
			graph.setPropertyValue("showComponentDetails", new ExBoolean(true));
			graph.setPropertyValue(ETLGraph.NAME_PROPERTY, new ExString(nameText.getText()));
			graph.setPropertyValue(ETLGraph.DESCRIPTION_PROPERTY, new ExString(descriptionText.getText()));
			
			if (hasAssociatedProject && inclusionButton.getSelection()) {
				// Use a graph parameter to store the path to the parameter file.
				graph.addElement(new GraphParameter("GraphParameter0", new ExString(paramsFileText.getText()), new ExString(""), new ExString("")));
			}
			OutputPage page = (OutputPage) nextPage;
			// The file name is the graph name plus the extension. For example, name "orders" with
			// the default extension "grf" gives "orders.grf".
			page.setFileName(((ExString) graph.getPropertyValue(ETLGraph.NAME_PROPERTY)).getValue() + "." + fileExtension);
		} else {
			Assert.fail(GraphWizardMessages.NewGraphNamePage_unknownPageFollows);
		}
		
		return nextPage;
	}
	
	@Override
	public boolean isPageComplete() {
		// Completeness depends only on the error message, so validate controls it through
		// setErrorMessage, and its setPageComplete calls have no further effect on this result.
		return getErrorMessage() == null;
	}
	
	/**
	 * The graph is filled with name, description and parameters file at the page transition.
	 */
	public ETLGraph getGraph() {
		// Before the first transition this is the constructor's model, with only the properties
		// written by the text listeners.
		return graph;
	}
	
	
	/* ----- Optional parameters file import --------------------------------- */
	
	private void browse() {
		if (!hasAssociatedProject) {
			return;
		}
		
		IPath path = browseForPath(new Path(paramsFileText.getText()), false);
		
		if (path == null) {
			return;
		}
		
		// Setting the text fires ParamsFileTextListener, which revalidates and updates the output
		// page, so no explicit call is needed here.
		paramsFileText.setText(path.toString());				
	}

	private IPath browseForPath(IPath path, boolean mustExist) {
		// Browsing needs a project so the dialog can resolve relative paths. The user is sent to
		// the project combo, which exists only when container started out as a non-project.
		if (container == null || container.getType() != IResource.PROJECT) {
			MessageDialog.openWarning(getShell(), "Browse", "Cannot browse files. Select the project first.");
			projectCombo.setFocus();
			return null;
		}

		URLDialog dialog = new URLDialog(getShell());
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		conf.setSingleURL(true);
		
		conf.useFileSelectionOnly();
		conf.setUseParameters(false); // not needed
		if (container != null && container.getType() == IResource.PROJECT) {
			IProject project = (IProject)container;
			conf.setProject(project);
			URL projectUrl = ResourceUtil.getResourceURL(project);
			conf.setProjectURL(projectUrl);
			// A project with no local file-system location gets its URL with a trailing slash as
			// the base for relative paths. Otherwise its location with a trailing separator is
			// used.
			if (project.getLocation() == null) {
				conf.setRelativePath(FileUtils.appendTrailingSlash(projectUrl.toString()));
			} else {
				conf.setRelativePath(project.getLocation().addTrailingSeparator().toString());
			}
		}
		
		dialog.setConfiguration(conf);
		dialog.setInputData(paramsFileText.getText());
		// On OK the dialog's result string becomes the path. Cancelling returns null, and browse
		// then leaves the field unchanged.
		if (dialog.open() == IDialogConstants.OK_ID) {
		    String dialogResult = dialog.getResult();
		    return new Path(dialogResult);
		} else {
		    return null;
		}
	}
	
	
	/* ----- New file output path choice ------------------------------------- */
	
	/**
	 * Configures container for the wizard.
	 */
	public void configureParameterTransition(IStructuredSelection selection, OutputPage outPage, String dirProperty) {
		// These references are used by the listeners and by initContainerLocation, so this method
		// must be called before createControl and before any text changes.
		this.selection = selection;
		this.outputPage = outPage;
		this.dirProperty = dirProperty;
		
		@SuppressWarnings("unchecked") 
		List<IResource> selectedResources = IDE.computeSelectedResources(selection);
		// Every selected resource is checked and a later match overwrites an earlier one, so the
		// last qualifying project wins. A CoreException only logs a warning and skips that
		// resource.
		for (IResource resource : selectedResources) {
			IProject project = resource.getProject();
			try {
				if (ProjectUtils.isCloverProject(project)) {
					container = project;
				}
			} catch (CoreException e) {
				GuiPlugin.logWarning("Error checking project type.", e); //$NON-NLS-1$
			}
		}
		
		if (container == null) {
			container = ResourcesPlugin.getWorkspace().getRoot();
		}
		initContainerLocation();
	}
	
	/**
	 * Returns the full workspace path of a member of container. For example, "workspace.prm" under
	 * project "p" gives "/p/workspace.prm". It returns an empty string when no member is found,
	 * which makes it depend on container being set.
	 */
	private String toWorkspacePath(String defaultParamsFile) {
		if (container.findMember(defaultParamsFile) != null) { //resources are supposed to exist
			return container.findMember(defaultParamsFile).getFullPath().toString(); 
		}
		return "";
	}
	
	/**
	 * A folder or file picked in the selection takes priority. Only without one is the output
	 * location derived from the project property and the default parameter file.
	 */
	private void initContainerLocation() {
		// selected location
		IPath location = getSelectedContainerPath();
		if (location != null) {
			outputPage.setContainerFullPath(location);
		} else {
			// location from dirProperty
			
			String propertyFileLocation = toWorkspacePath(paramsFileText == null ? "workspace.prm" : paramsFileText.getText());
			outputPage.setDefaultByProjectProperty(selection, dirProperty, propertyFileLocation);
		}
	}
	
	private IPath getSelectedContainerPath() {
		// Only the first selected element counts. For a file such as "/p/graph/a.grf" the parent
		// "/p/graph" is returned, and a path with fewer than two segments gives null.
		Object firstSelectedElement = selection.getFirstElement();
		if (firstSelectedElement instanceof IFolder)	{
			/*if new graph is created in folder -> get the selected folder*/
			IFolder folder = (IFolder)firstSelectedElement;
			return folder.getFullPath();
		} else	if (firstSelectedElement instanceof IFile) {
			/*if new graph is created when a file is selected -> get the substring of its full path*/
	        IFile file = (IFile) firstSelectedElement;
	        IPath filePath = file.getFullPath();
	        if (filePath.segmentCount() < 2) {
				return null;
			}
	        IPath parentPath = filePath.removeLastSegments(1);
	        return parentPath;
		}
		return null;
	}

	/**
	 * Replaces the default "grf" that getNextPage appends to the graph name.
	 */
	public void setDefaultFileExtension(String defaultFileExtension) {
		this.fileExtension = defaultFileExtension;
	}
}
