/*
 * Wizard page listing the project's subdirectories as text fields, one for each ProjectDir copied
 * from ProjectDirs.getProjectDirs, with the first shown read-only as the project location. Each
 * field writes its text back into its own ProjectDir copy and then revalidates the page, so
 * getProjectDirs gives the wizard a live list of the current input. The owning wizard must be a
 * CloverProjectWizard, since setVisible casts to it to refill the first field from
 * getProjectLocation.
 */
package com.tordarel.gui.wizard.project;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.project.ProjectDirs.ProjectDir;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class NewCloverProjectPage extends WizardPage {
	
    private static final TextResource PAGE_ICON = GraphEditor.getResources().createText(
	"NewCloverProjectPage.Icon", "icons/editor64.png");
	
	private static final TextResource SUBDIRECTORIES_TITLE = GraphEditor.getResources().createText(
	"NewCloverProjectPage.Subdirectories", "Subdirectories");
	private static final TextResource EMPTY_NAME_MESSAGE = GraphEditor.getResources().createText(
	    "NewCloverProjectPage.DirectoryNamesEmptyErrorMessage","All subdirectory names must me specified.");
	      
	/**
	 * Per-page copies in the same order as the defaults. Index 0 is the project root.
	 */
	private List<ProjectDir> projectDirs;
	
	private Text directoryFields[];
	
	protected NewCloverProjectPage() {

		super("New " + ProductCustomization.getShortProductName() + " project", "New " + ProductCustomization.getShortProductName() + " project",
				IconRegistry.getDescriptor(PAGE_ICON.toString()));
		setDescription(ProductCustomization.getShortProductName() + " project subdirectories");
		
		List<ProjectDir> originalProjectDirs = ProjectDirs.getProjectDirs();
		projectDirs = new ArrayList<ProjectDir>();
		for (ProjectDir projectDir: originalProjectDirs) {
			if (projectDir.getLabel().equalsIgnoreCase("jobflow") && ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct())) {
				continue; // Do not show jobflow subdirectory in the community edition
			}
			// Copying each entry keeps edits on this page from changing the shared list that
			// ProjectDirs returns.
			projectDirs.add(new ProjectDir(projectDir.getLabel(), projectDir.getPropertyName(), projectDir.getDefaultValue()));			
		}
	}

	/**
	 * Starts at index 1 because the root field is read-only and filled from the wizard. An empty
	 * name sets a plain message instead of an error, while an invalid folder name sets the
	 * workspace's error text. Only the first failing entry is reported.
	 */
	protected boolean validateDirectories() {

		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		for (int i = 1; i < projectDirs.size(); i++) {
			String projectFolderFieldContents = projectDirs.get(i).getValue();
			if (projectFolderFieldContents.equals("")) { //$NON-NLS-1$
				setErrorMessage(null);
				setMessage(EMPTY_NAME_MESSAGE.toString());
				return false;
			}
			IStatus nameStatus = workspace.validateName(
                projectFolderFieldContents, IResource.FOLDER);
			if (!nameStatus.isOK()) {
				setErrorMessage(nameStatus.getMessage());
				return false;
			}
		}

		setErrorMessage(null);
		setMessage(null);
		return true;
	}

	/**
	 * Attached to every field after its SubdirectoryModifyListener, so on each edit the new value
	 * is stored before validation reads it.
	 */
	private Listener validationListener = new Listener() {
		public void handleEvent(Event e) {
			boolean valid = validateDirectories();
			setPageComplete(valid);
		}
	};
	
	/**
	 * The index is fixed when the listener is created, pairing field i with projectDirs entry i.
	 */
	private class SubdirectoryModifyListener implements ModifyListener {
		
		private int index;
		
		public SubdirectoryModifyListener(int index) {
			this.index = index;
		}

		@Override
		public void modifyText(ModifyEvent e) {
			projectDirs.get(index).setValue(((Text)e.widget).getText());
		}
		
	}

	/**
	 * The root field sits in a two-column top line; the other fields go in a two-column
	 * label-and-field group.
	 */
	private Composite createPageContents(Composite parent) {

		Composite topComposite = new Composite(parent, SWT.NONE);
		topComposite.setLayout(new GridLayout(1, false));

		Composite topLineComposite = new Composite(topComposite, SWT.NONE);
		topLineComposite.setLayout(new GridLayout(2, false));
        GridData topLineData = new GridData(SWT.FILL, SWT.FILL, true, true);
        topLineComposite.setLayoutData(topLineData);
        
        Group subdirGroup = new Group(topComposite, SWT.SHADOW_ETCHED_IN);
        subdirGroup.setText(SUBDIRECTORIES_TITLE.toString());
        subdirGroup.setLayout(new GridLayout(2, false));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        subdirGroup.setLayoutData(data);	

        directoryFields = new Text[projectDirs.size()];
        for (int i = 0; i < projectDirs.size(); i++) {
	        Label label = new Label(i == 0 ? topLineComposite : subdirGroup, SWT.LEFT);
	        label.setText(projectDirs.get(i).getLabel());
	        
	        directoryFields[i] = new Text(i == 0 ? topLineComposite : subdirGroup, SWT.BORDER | SWT.SINGLE);
	        // Default text is set before any listener is attached, so filling the defaults neither
	        // writes back nor validates.
	        directoryFields[i].setText(projectDirs.get(i).getDefaultValue());
	        directoryFields[i].addModifyListener(new SubdirectoryModifyListener(i));
	        
	        GridData gridData = new GridData();
	        gridData.horizontalAlignment = GridData.FILL;
	        gridData.grabExcessHorizontalSpace = true;
	        directoryFields[i].setLayoutData(gridData);
	        directoryFields[i].addListener(SWT.Modify, validationListener);
	    }

		directoryFields[0].setEditable(false);
		
		return topComposite;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = createPageContents(parent);
		setControl(composite);
	}
	
    /* (non-Javadoc)
     * Method declared on IDialogPage.
     */
	@Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Refreshed each time the page appears, so changes made on the name page reach the
            // root field. setText also fires that field's modify listeners, which revalidate the
            // page.
            IPath location = ((CloverProjectWizard)getWizard()).getProjectLocation();
            String txt = location.toString();
            directoryFields[0].setText(txt);
            projectDirs.get(0).setValue(location.toString());
        }
        super.setVisible(visible);
    }


	/**
	 * Returns the page's own list, not a copy, so the wizard's change to the root value in
	 * createProject also lands here.
	 */
	public List<ProjectDir> getProjectDirs() {
		return projectDirs;
	}
	
}
