/*
 * Import wizard that wraps the platform's existing-projects import page and, after the projects
 * are created, adjusts those recognised as plug-in projects. performFinish lets the page create
 * the projects and stores the checked records in a field. It then runs setProjectProp as a
 * workspace operation in a forked, cancellable progress context. setProjectProp configures each
 * matching project as a Java project, rewrites its workspace.prm so the project directory property
 * is '.', and then refreshes the project so the workspace sees the change.
 */
package com.tordarel.gui.wizard.importProject;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.wizard.project.CloverProjectWizard;
import com.tordarel.gui.utils.ProjectUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;

public class ExternalProjectImportWizard extends Wizard implements IImportWizard {
    private final static String SECTION_NAME = "ExternalProjectImportWizard";
    
    private WizardProjectsImportPage projectsImportPage;

    private Object[] checkedProjects;

    public ExternalProjectImportWizard() {
        setNeedsProgressMonitor(true);
        // The wizard's dialog settings live in a section of the plug-in's settings with this name,
        // created the first time it is missing and reused afterwards.
        IDialogSettings workbenchSettings = GuiPlugin.getDefault()
                .getDialogSettings();
        IDialogSettings wizardSettings = workbenchSettings
                .getSection(SECTION_NAME);
        if (wizardSettings == null)
            wizardSettings = workbenchSettings.addNewSection(SECTION_NAME);
        setDialogSettings(wizardSettings);
    }

    @Override
    public void addPages() {
        super.addPages();
        projectsImportPage = new WizardProjectsImportPage();
        addPage(projectsImportPage);
    }

    @Override
    public boolean performFinish() {
        // Projects must exist in the workspace before setProjectProp runs, since it looks them up
        // by name in the workspace root.
        if (projectsImportPage.createProjects()) {
            // Captured before the operation starts, because setProjectProp reads this field from
            // the forked thread.
            checkedProjects = projectsImportPage.getProjectsList()
                    .getCheckedElements();

            WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
                @Override
                protected void execute(IProgressMonitor monitor)
                        throws CoreException {
                    setProjectProp(monitor);
                }
            };

            try {
                getContainer().run(true, true, op);
                return true;

            } catch (InterruptedException e) {
                // Cancelling in the progress dialog ends here; returning false keeps the wizard
                // open.
                return false;

            } catch (InvocationTargetException e) {
                // The CoreException thrown by setProjectProp arrives wrapped; its message is
                // shown, and returning false keeps the wizard open.
                Throwable realException = e.getTargetException();
                MessageDialog.openError(getShell(), "Error", //$NON-NLS-1$
                        realException.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    protected void setProjectProp(IProgressMonitor monitor) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        
        try {
            for (Object proj : checkedProjects) {
                // Each checked element is cast to the page's ProjectRecord, and its name finds the
                // project just created.
                String projectName = ((WizardProjectsImportPage.ProjectRecord)proj).getProjectName();
                IProject project = workspace.getRoot().getProject(projectName);
                
                // Projects that are not of the plug-in are imported as they are.
                if (!ProjectUtils.isCloverProject(project)) continue;
                // Each plug-in project is set up as a Java project, with the default value of
                // ProjectDirs.TRANS_DIR, before its parameter file is touched.
                CloverProjectWizard.configureJavaProject(project, monitor, ProjectDirs.TRANS_DIR.getDefaultValue());
                //set the PROJECT_DIR property to "."
                File parameterFile = project.getFile("workspace.prm").getLocation().toFile();
                // A project without workspace.prm in its root is left as configured.
                if (parameterFile.exists()) {
                    BufferedReader input = new BufferedReader(new FileReader(parameterFile));
                    // The copy is written next to the original, e.g. workspace.prm.tmp, and every
                    // line except the replaced one is kept.
                    File tmpParameterFile = new File(parameterFile.getAbsolutePath() + ".tmp");
                    
                    BufferedWriter output = new BufferedWriter(new FileWriter(tmpParameterFile));
                    
                    String line;
                    while ((line = input.readLine()) != null) {
                        // Matching is by prefix on the trimmed line, so a line '  <name>=../dir'
                        // becomes '<name>= .', dropping both the leading spaces and the old value.
                        if (line.trim().startsWith(ProjectDirs.PROJECT_DIR.getPropertyName())) {
                            //set the PROJECT_DIR property to "."
                            line = ProjectDirs.PROJECT_DIR.getPropertyName() + "= .";
                        }
                        output.write(line);
                        output.newLine();
                    }
                    input.close();
                    output.flush();
                    output.close();
                    // The rewritten copy replaces the original only after both streams are closed;
                    // a failed move is reported as an error and leaves the original in place.
                    Files.move(tmpParameterFile.toPath(), parameterFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // refresh local:
                    project.refreshLocal(IResource.DEPTH_ONE, null);
                }
            }
        } catch (Exception e) {
            // Any failure, including I/O, becomes a CoreException that carries only the message,
            // which performFinish then shows; projects handled before the failure keep their
            // changes.
            IStatus status = new Status(IStatus.ERROR,
                    "ExternalProjectImportWizard()", 0,e.getMessage(), null);
            throw new CoreException(status);
        }
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // The selection is ignored; only the window title is set.
        setWindowTitle(DataTransferMessages.DataTransfer_importTitle);
    }

    @Override
    public boolean performCancel() {
        // The page is told to cancel first, and returning true lets the wizard close.
        projectsImportPage.performCancel();
        return true;
    }
}
