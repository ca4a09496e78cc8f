/*
 * Wizard that edits metadata and, when saveResult is true, adds an OutputPage that writes it to a
 * .fmt file. init records the selection and picks the container, which addSavePage and
 * getProjectFile need, so it must run before pages are added with saving on. metadataPage is
 * filled in by subclasses such as MetadataByHandWizard. Finish serializes the metadata into the
 * output page if nothing was set yet and reports success only when a file was created; cancel asks
 * for confirmation only when the editor has unsaved changes.
 */
package com.tordarel.gui.wizard.metadata;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.wizard.OutputPage;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard for editing metadata and optionally saving it to a metadata file.
 */
public class MetadataWizard extends Wizard {

    public static final TextResource TITLE = GraphEditor.getResources().createText(
            "MetadataWizard.Title", "Save metadata file");
    public static final TextResource DESC = GraphEditor.getResources().createText(
            "MetadataWizard.Description", "Save metadata to .fmt file");
    public static final TextResource CONFIRM_TITLE = GraphEditor.getResources().createText(
            "MetadataWizard.ConfirmTitle", "Confirm exit");
    public static final TextResource CONFIRM_TEXT = GraphEditor.getResources().createText(
            "MetadataWizard.ConfirmText", "Exit metadata wizard? Changes will be lost...");
    
	public static final String FILE_EXTENSION = "fmt";
	public static final String DEFAULT_METADATA_FILE_NAME = "metadata."+FILE_EXTENSION;
    protected IWorkbench workbench;
    protected IStructuredSelection selection;
    protected IContainer container;
    
    /**
     * Defaults to true, so the no-argument constructor saves to a file.
     */
    protected boolean saveResult = true;
    
    protected MetadataEditorWizardPage metadataPage;
    protected OutputPage savePage;
    
    /**
     * Creates new metadata. Saves the metadata to a file.
     * 
     */
    public MetadataWizard() {
    }    

    /**
	 * @param saveResultToFile whether the metadata is saved to a file
	 */
	public MetadataWizard(boolean saveResultToFile) {
		this();
    	this.saveResult = saveResultToFile;
    }    
    
	/**
     * Gets the selection from the wizard caller.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.workbench = workbench;
        this.selection = selection;
        List<IResource> selectedResources = IDE.computeSelectedResources(selection);
    	
        // The project of the first selected resource becomes the container; with nothing selected
        // the workspace root is used.
        if (!selectedResources.isEmpty()) {
            container = selectedResources.get(0).getProject();
        }
        else {
            container = ResourcesPlugin.getWorkspace().getRoot();
        }
        
        setWindowTitle("");
    }
    
    protected void addSavePage() {
        savePage = new OutputPage(selection);
        savePage.setTitle(TITLE.toString());
        savePage.setDescription(DESC.toString());
		savePage.setFileName(DEFAULT_METADATA_FILE_NAME);
		savePage.setAutoExtension(FILE_EXTENSION);
		// The default folder comes from the project's metadata directory property; the parameter
		// file path is that of workspace.prm in the container, or null when absent.
		savePage.setDefaultByProjectProperty(selection,
                ProjectDirs.META_DIR.getPropertyName(), getProjectFile("workspace.prm")); 	
        
        addPage(savePage);    	
    }

    protected String getProjectFile(String defaultParamsFile) {
		// Returns the member's full workspace path, or null when the container has no such member.
		if (container.findMember(defaultParamsFile) != null) {
			return container.findMember(defaultParamsFile).getFullPath().toString();
        }
        else {
        	return null;
        }
	}

	@Override
	public boolean performCancel() {
		// With no page, no editor or an unchanged editor, cancelling proceeds without asking.
		if (metadataPage != null 
				&& metadataPage.getMetadataEditor() != null
				&& metadataPage.getMetadataEditor().isDirty()) {
	        return MessageDialog.openConfirm(this.getShell(), CONFIRM_TITLE.toString(), CONFIRM_TEXT.toString());
		}
		return true;
	}
	
	
    @Override
   	public boolean performFinish() {			
		if (saveResult) {
            // Contents are normally set when the editor page moves on to the output page;
            // otherwise they are serialized here, and a failure keeps the wizard open with the
            // error shown.
            if (!savePage.isContentSet()) {
                try {
                    metadataPage.setInitialContentsToOutPage();
                } catch (Exception e) {
                	metadataPage.setErrorMessage(e.getMessage());
                	return false;
                }
            }
			// Finish succeeds only when a file was created.
			return savePage.createNewFile() != null;
		} else {
			return true;
		}
	}

	/**
	 * Reads the current metadata from the editor page, so addPages must already have created that
	 * page.
	 */
	public GraphMetadata getMetadata() {
		return metadataPage.getMetadataModel();
	}
}
