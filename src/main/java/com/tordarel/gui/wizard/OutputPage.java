/*
 * File-creation wizard page that saves supplied bytes to a new file, with the target folder taken
 * from the selection's project and optionally from a project property file. The constructor finds
 * the project in the selection; setDefaultByProjectProperty then reads the property file and maps
 * a directory property to a folder inside that project. createFileHandle appends a configured
 * extension, and completeness is recomputed by validatePage on every query.
 */
package com.tordarel.gui.wizard;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.utils.IconRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.aldetec.util.property.PropertiesUtils;
import org.aldetec.util.property.PropertyRefResolver;

public class OutputPage extends WizardNewFileCreationPage {	
	
	private static final TextResource TITLE = GraphEditor.getResources().createText("OutputPage.Title", "Output"); //$NON-NLS-1$//$NON-NLS-2$
	private static final TextResource DESCRIPTION = GraphEditor.getResources().createText("OutputPage.Description", "Save to file"); //$NON-NLS-1$//$NON-NLS-2$
	
	public static final String NAME = TITLE.toString();
	
	private byte[] initialContent;
	private String dirProperty;
	private IProject project;
	private String autoExtension;
    
    public OutputPage(IStructuredSelection selection) {
    	this(selection, TITLE.toString(), DESCRIPTION.toString());
    }
    
	public OutputPage(IStructuredSelection selection, String title, String description) {
		super(OutputPage.NAME, selection);
		
		// A directly selected project wins; otherwise the first segment of the first tree path is
		// used, and for any other selection project stays null, so setDefaultByProjectProperty
		// does nothing until setBasicProject supplies one.
		if (selection.getFirstElement() instanceof IProject) {
			this.project = (IProject)selection.getFirstElement();
		} else if (selection instanceof TreeSelection) {
			TreePath[] treePath = ((TreeSelection)selection).getPaths();
			if(treePath.length > 0) {
				Object firstSegment = treePath[0].getFirstSegment();
				if (firstSegment instanceof IProject) {
					this.project = (IProject)treePath[0].getFirstSegment();
				}
			}
		} 
		this.dirProperty = null;
		setTitle(title);
        setDescription(description);
        setImageDescriptor(IconRegistry.getDescriptor("icons/editor32.png"));
	}
	
	/**
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		super.createControl(parent);
		
		// The base page's controls exist only after super.createControl, so validation runs here
		// to set the initial completion state.
		setPageComplete(validatePage());
	}
	
	public void setInitialContents(byte[] bytes) {
		this.initialContent = bytes;
	}
	
	protected InputStream getInitialContents() {
		if (initialContent == null) {
			return null;
		}
		// A new stream over the same bytes is built on each call; null is returned when no content
		// has been set.
		return new ByteArrayInputStream(initialContent);
	}
	
	public boolean isContentSet() {
		return initialContent != null;
	}
		
	public void setDefaultByProjectProperty(IStructuredSelection selection, String dirProperty, String propertyFile) {

		if (project == null) {
			return; //no project in selection available
		}
		
		if (propertyFile == null || propertyFile.equals("")) { //no property file directive set by calling wizard
			useProjectFolder();
			return; 
		}
		
		// The parameter is adopted only while no property is stored; once set, later calls keep
		// the first property name and ignore the one passed.
		if (this.dirProperty == null) {
			if (dirProperty == null) {
				return;
			}
			this.dirProperty = dirProperty;
		}
		
		// The path is resolved against the project's parent container, so it is given from the
		// workspace root, for example "P/settings.prm" for project P.
		IFile propertyResource = project.getParent().getFile(new Path(propertyFile));

		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = propertyResource.getContents();
			PropertiesUtils.loadProperties(properties, is);
		} catch (Exception e) {
			//could not find property specified by calling wizard
			useProjectFolder();
		} finally {
		    if (is != null) {
		        try {
		            is.close();
		        } catch (IOException e) {}
		    }
		}

		// When loading failed, the project root has already been set and the empty properties make
		// the next check return, leaving that folder in place.
		PropertyRefResolver resolver = new PropertyRefResolver(properties);
		if (!properties.containsKey(ProjectDirs.PROJECT_DIR.getPropertyName()) || !properties.containsKey(this.dirProperty)) {
			//either Project.dir or desired property not found in property file
			return;
		}
		
		String projectSubfolder = resolver.resolveRef(properties.getProperty(ProjectDirs.PROJECT_DIR.getPropertyName()));
		String graphSubfolder = resolver.resolveRef(properties.getProperty(this.dirProperty));
		
		//paths in properties might not be relative to the currentProject, skip in that case
		if (!graphSubfolder.startsWith(projectSubfolder)) {
			return;
		}
		
		// Example: if the project directory resolves to "/ws/P" and the property to
		// "/ws/P/graphs", the remainder "/graphs" with the project name gives the container
		// "P/graphs".
		String relativeFolder = graphSubfolder.substring(projectSubfolder.length());
		String projectPath = project.getName() + relativeFolder;
		
		setContainerFullPath(new Path(projectPath));
	}
	
	private void useProjectFolder() {
		//set graph folder to the root folder in current project
		setContainerFullPath(project.getFullPath());
	}

	@Override
	public boolean isPageComplete() {
		return validatePage();
	}
	
	public String getDirProperty() {
		return dirProperty;
	}
	
	@Override
	protected IFile createFileHandle(IPath filePath) {
		// The extension is added after a dot unless the last segment already ends with it, so
		// "model" with extension "grf" becomes "model.grf".
		if (this.autoExtension != null && !filePath.lastSegment().endsWith(this.autoExtension)) {
			filePath = new Path(filePath.toPortableString() + "." + this.autoExtension); //$NON-NLS-1$
		}
		return super.createFileHandle(filePath);
	}
	
	public void setAutoExtension(String sAutoExtension) {
		this.autoExtension = sAutoExtension;
	}
	
	public void setBasicProject(IProject project) {
		this.project = project;
	}
}
