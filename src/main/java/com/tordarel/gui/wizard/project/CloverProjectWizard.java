/*
 * Creates a new Eclipse workspace project with the product nature, the Java nature and the Java
 * builder, and, when createProjectStructure is set, a set of subfolders plus a workspace.prm
 * property file. The name page collects the project name and location, and the subdirectories page
 * supplies the folder list, whose first entry stands for the project root. performFinish builds
 * the project description and records projectPath, then runs createProject inside a
 * WorkspaceModifyOperation through the wizard container. createProject ends with
 * configureJavaProject, which sets the classpath. Once project is set, later Finish presses return
 * true at once.
 */
package com.tordarel.gui.wizard.project;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.project.ProjectDirs.ProjectDir;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.utils.IconRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * Wizard for creating (empty) Eclipse projects with a Clover project structure.
 */
public class CloverProjectWizard extends Wizard implements IExecutableExtension, INewWizard {

    /**
     * Received in setInitializationData and passed to updatePerspective when the wizard finishes.
     */
    private IConfigurationElement configElement;
    private IWorkbench workbench;

    /**
     * Stays null until creation has gone through performFinish; a non-null value makes
     * performFinish return true without creating again.
     */
    protected IProject project;

    private String defaultProjectName;

    protected WizardNewProjectCreationPage projectNamePage;
    
    private NewCloverProjectPage subdirectoriesPage;

    /**
     * Written on the UI thread in performFinish and read by createProject, which the container may
     * run on a forked thread because run is called with fork set to true.
     */
    private volatile IPath projectPath;

    /**
     * Read by the name page's getNextPage, by canFinish and by createProject, so switching it off
     * removes the subdirectories page, its completion check and all folder and property-file
     * creation at once.
     */
    private boolean createProjectStructure = true;

    @Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.workbench = workbench;
        this.setWindowTitle("New " + ProductCustomization.getShortProductName() + " Project");
    }
    
    public static final TextResource ICON = GraphEditor.getResources().createText("CloverProjectWizard.Icon",
    		"icons/editor64.png");

    private static final TextResource PROJECT_PROPERTIES_COMMENT =
    	GraphEditor.getResources().createText("CloverProjectWizard.ProjectPropertiesComment",
    			"Project properties");

    @Override
	public void addPages() {
        // getNextPage is overridden so that the subdirectories page is reached only when structure
        // creation is on; returning null makes the name page the last page.
        projectNamePage = new WizardNewProjectCreationPage("clover project") {
            @Override
			public IWizardPage getNextPage() {
            	if(createProjectStructure)
            		return subdirectoriesPage;
            	return null;
            }
        };
        projectNamePage.setImageDescriptor(IconRegistry.getDescriptor(ICON.toString()));
        projectNamePage.setDescription("Create a new " + ProductCustomization.getShortProductName() + " project");
        projectNamePage.setTitle("New " + ProductCustomization.getShortProductName() + " project");
        // Applies a name given by setDefaultProjectName before the pages existed; later calls push
        // the name to the page directly.
        this.projectNamePage.setInitialProjectName(defaultProjectName);
        addPage(projectNamePage);        
        subdirectoriesPage = new NewCloverProjectPage();
        addPage(subdirectoriesPage);
    }

    public void setCreateProjectStructure(boolean createProjectStructure) {
		this.createProjectStructure = createProjectStructure;
	}

	/**
	 * The nature placed first in the description's nature list; subclasses may return another id.
	 */
	protected String getProjectNature() {
    	return "com.tordarel.gui.runtime.local";
    }

    /**
     * Returns null for the default location, which the workspace resolves under its own root;
     * otherwise it returns the location the user chose on the name page.
     */
    protected URI createProjectURI() throws CloverProjectException {
         if (!projectNamePage.useDefaults())
             return projectNamePage.getLocationURI();
         return null;
    }

    /**
     * Shows and logs the failure, then returns false so performFinish reports failure; an override
     * that returns true lets performFinish go on and record the project.
     */
    protected boolean handleCreateError(Throwable thr) {
    	IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), thr.getMessage(), thr);
        ErrorDialog.openError(this.getShell(), "Error", null, status);
        GuiPlugin.getDefault().getLog().log(status);
        return false;
    }

	@Override
	public boolean performFinish() {
        if (project != null) {
            return true; // so can press Finish twice
        }
        final IProject projectHandle = projectNamePage.getProjectHandle();
        URI projectURI;
		try {
			projectURI = createProjectURI();
		} catch (CloverProjectException e) {
	        IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
	        ErrorDialog.openError(this.getShell(), "Error", null, status);
	        GuiPlugin.getDefault().getLog().log(status);
			return false;
		}
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IProjectDescription desc = workspace.newProjectDescription(projectHandle.getName());

        desc.setLocationURI(projectURI);

        // Computed here on the UI thread because it reads the name page's widgets, which the
        // operation thread must not touch.
        projectPath = getProjectLocation();

        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            @Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
                createProject(projectPath, desc, projectHandle, monitor);
            }
        };

        // run the new project creation operation
        try {
           // Runs forked and cancelable. A cancellation, including the OperationCanceledException
           // thrown in createProject, arrives here as InterruptedException, and Finish returns
           // false so the wizard stays open.
           getContainer().run(true, true, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            // ie.- one of the steps resulted in a core exception
        	Throwable realException = e.getTargetException();
            boolean handleResult = this.handleCreateError(realException);
            if (!handleResult) 
                return false;
        }

        project = projectHandle;

        if (project == null)
            return false;

        // Switches to the perspective named by the extension's configuration and selects the new
        // project in the active window.
        BasicNewProjectResourceWizard.updatePerspective(configElement);
        BasicNewProjectResourceWizard.selectAndReveal(project, workbench
                        .getActiveWorkbenchWindow());

        return true;
    }

    /**
     * The monitor holds 2000 units: 1000 for creating the project and 1000 for opening it. The
     * remaining steps report to the parent monitor directly.
     */
    private void createProject(IPath projectName, IProjectDescription description, IProject proj, IProgressMonitor monitor) throws CoreException, OperationCanceledException {
        monitor.beginTask("", 2000);
        // Two natures, the product nature and Java, but only one builder, the Java builder.
        description.setNatureIds(new String[] {getProjectNature(), JavaCore.NATURE_ID});
        ICommand command = description.newCommand();
    	command.setBuilderName(JavaCore.BUILDER_ID);
        description.setBuildSpec(new ICommand[] {command});	
        proj.create(description, new SubProgressMonitor(monitor, 1000));

        if (monitor.isCanceled())
            throw new OperationCanceledException();

        proj.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(monitor, 1000));
        proj.setDescription(description, IResource.FORCE | IResource.KEEP_HISTORY, monitor);
        if(createProjectStructure) {
	        try {
	        	IContainer container = proj;
	        	
	        	// This is the page's own list, kept current by its text fields. Entry 0 is the
	        	// project root rather than a subfolder.
	        	List<ProjectDir> projectDirs = subdirectoriesPage.getProjectDirs();
	        	
	        	// An empty root value is replaced by the project location computed in
	        	// performFinish.
	        	if (projectDirs == null || projectDirs.get(0).getValue().equals(""))
		        	projectDirs.get(0).setValue(projectName.toString());
	        	
		        Properties props = new Properties();	        	
		        
	        	// Entry 0 is skipped because it is the project itself. Each later entry becomes a
	        	// folder relative to the project and a property that points to it through the root
	        	// property. For example, an entry with value data and property name P gives
	        	// P=${R}/data, where R is the root's property name.
	        	for (int i = 0; i < projectDirs.size(); i++) {
	        		ProjectDir projectDir = projectDirs.get(i);
		        	if (i > 0) {
			        	IFolder folder = container.getFolder(new Path(projectDir.getValue()));
			        	// If a folder cannot be created, for example because it already exists,
			        	// the CoreException leaves the loop, so the remaining folders and
			        	// workspace.prm are not written, and a warning is shown.
			        	folder.create(true, true, monitor);
		        	}
		        	
		        	if (i > 0)
		        		props.setProperty(projectDir.getPropertyName(), "${" + ProjectDirs.PROJECT_DIR.getPropertyName() 
		        				+ "}/" + projectDir.getValue());
		        }
	        	
		        // The root property line and a path-delimiter hint are written by hand before
		        // Properties.store, so they come first in the file. store then appends its comment
		        // header, a timestamp line and the collected properties.
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        out.write((ProjectDirs.PROJECT_DIR.getPropertyName() + "= ."
		        		+ "\n# (Please use slash '/' character as a path delimiter in " 
		        		+ "all path specifications, e.g. C:/Users/username/workspace/project)\n").getBytes());
		        props.store(out, PROJECT_PROPERTIES_COMMENT.toString());
				IFile file = container.getFile(new Path("workspace.prm"));
				// An existing workspace.prm is never overwritten.
				if (!file.exists()) 
					file.create(new ByteArrayInputStream(out.toByteArray()), IResource.NONE, new NullProgressMonitor());
	        } catch (IOException e) {
	        	// An IOException from building the file content is shown as an error.
	        	// CoreExceptions from folder or file creation are shown as the milder warning.
	        	showStructureError(e);
	        } catch (CoreException e) {
	        	showStructureWarning(e);
	        }
        }
        // Runs whether or not the structure was created. getTransDir may still name a folder that
        // was never created, and configureJavaProject then falls back to the project root.
        configureJavaProject(proj, monitor, getTransDir(proj));
        monitor.done();
    }

	/**
	 * Uses syncExec because createProject runs on the operation thread and dialogs need the UI
	 * thread. The caller blocks until the dialog closes.
	 */
	private void showStructureError(final Exception e) {
		getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
		        IStatus status = new Status(IStatus.WARNING, GuiPlugin.getID(), e.getMessage(), e);
		        ErrorDialog.openError(getShell(), "Error", "Error occured while creating project structure",
		        		status);			}
		});
	}

	private void showStructureWarning(final Exception e) {
		getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
		        // This status carries no exception, so the dialog shows only the message, with no
		        // details.
		        IStatus status = new Status(IStatus.WARNING, GuiPlugin.getID(), e.getMessage());
		        ErrorDialog.openError(getShell(), "Warning", "Some files not created during creating default project structure and content.",
		        		status);			}
		});
	}
    
    /**
     * Public and static, so other code can reuse it. It builds a classpath from the engine
     * container and the JRE container, and adds a source entry for the trans folder when that
     * folder exists. An existing .classpath file is left untouched.
     */
    public static void configureJavaProject(IProject proj, IProgressMonitor monitor, String transDir) throws CoreException {

		IJavaProject javaProject = JavaCore.create(proj);
		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
	
		IClasspathEntry[] entryArray;
		
		IClasspathEntry cloverclasspathEntry = JavaCore.newContainerEntry(new Path("com.tordarel.gui.CLOVER_ENGINE_CONTAINER"));
		entries.add(cloverclasspathEntry);

		IClasspathEntry jrecontainerentry = JavaCore.newContainerEntry(new Path(
				"org.eclipse.jdt.launching.JRE_CONTAINER"));
		entries.add(jrecontainerentry);
		
		// The depth-one refresh brings a .classpath already on disk into the workspace model, so
		// the exists check below can see it.
		proj.refreshLocal(IResource.DEPTH_ONE, monitor);
		
		if (proj.exists(new Path(".classpath"))) // do not override if already exists
			return;
			
		// The output location defaults to the project path with a trailing slash. For example,
		// project /demo with an existing folder trans gets the source entry /demo/trans and the
		// output location /demo/trans.
		String transPath = proj.getFullPath() + "/";
		if (transDir != null && proj.getFolder(transDir).exists()) {
			transPath = proj.getFullPath() + "/" + transDir;
			IClasspathEntry cpEntry1 = JavaCore.newSourceEntry(new Path(transPath));
			entries.add(cpEntry1);
		}
		
		entryArray = entries.toArray(new IClasspathEntry[entries.size()]);
		
		javaProject.setRawClasspath(entryArray, new Path(transPath), monitor);
    }
    
    /**
     * Finds the entry whose property name matches TRANS_DIR's and returns its current value. It
     * returns null when there is no subdirectories page or no such entry.
     */
    protected String getTransDir(IProject proj) throws CoreException {
    	if (subdirectoriesPage == null)
    		return null;
    	List<ProjectDir> projectDirs = subdirectoriesPage.getProjectDirs();
    	
    	for (ProjectDir projectDir : projectDirs) {
    		if (projectDir.getPropertyName().equals(ProjectDirs.TRANS_DIR.getPropertyName()))
    			return projectDir.getValue();
    	}
    	
    	return null;
    }
    
    @Override
    public boolean canFinish() {
    	if (projectNamePage == null)
    		return false;
    	// With structure creation on, the name page must also allow moving to the next page, and
    	// the subdirectories page must be complete; otherwise only the name page's own completion
    	// counts.
    	boolean can = createProjectStructure ? projectNamePage.canFlipToNextPage() : projectNamePage.isPageComplete();
    	if (createProjectStructure)
    		can &= subdirectoriesPage.isPageComplete();
    	return can;
    }

    public void setDefaultProjectName(String s) {
        this.defaultProjectName = s;
        if (this.projectNamePage != null) {
            this.projectNamePage.setInitialProjectName(s);
        }
    }

    /**
     * Null until performFinish has run. getProjectLocation can also yield null when the text is
     * empty.
     */
    public IPath getProjectPath() {
        return this.projectPath;
    }

    /**
     * With default locations, the project name is used; otherwise the chosen location is used. A
     * relative result is appended to the workspace root, so name demo under workspace root /ws
     * gives /ws/demo.
     */
    IPath getProjectLocation() {
        String text;
        if (this.projectNamePage.useDefaults())
            text = this.projectNamePage.getProjectName().trim();
        else
            text = this.projectNamePage.getLocationPath().toOSString().trim();

	    if (text.length() == 0)
	        return null;

	    IPath path = new Path(text);
	    if (!path.isAbsolute()) {
	        path = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(path);
	    }
	    return path;
    }

    /* (non-Javadoc)
     * Method declared on IExecutableExtension
     */
    public void setInitializationData(IConfigurationElement config, String propertyName,
            Object data) throws CoreException {
        this.configElement = config;
    }

	public WizardNewProjectCreationPage getProjectNamePage() {
		return projectNamePage;
	}

	public void setProjectNamePage(WizardNewProjectCreationPage projectNamePage) {
		this.projectNamePage = projectNamePage;
	}
	
	
}
