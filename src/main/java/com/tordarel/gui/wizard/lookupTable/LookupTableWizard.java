/*
 * A workbench wizard for creating or editing a lookup table: a type page, one edit page per
 * registered plugin and, when saving, an output page. Every edit page is given the type page's
 * Properties object, so all pages edit one shared map. The type page's getNextPage sets
 * activePage, which canFinish and performFinish rely on. init must run before addPages, because
 * addPages uses the selected table, the graph, the selection and the container. When saveResult is
 * true, finishing serializes the built table's properties into a new file; otherwise the caller
 * reads the result through getLookupTable.
 */
package com.tordarel.gui.wizard.lookupTable;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;

/**
 * LookupTable wizard for creating lookup tables, optionally saving them to a .cfg file.
 */
public class LookupTableWizard extends Wizard implements INewWizard {

	private static final TextResource WIZARD_TITLE = GraphEditor.getResources().createText("LookupTableWizard.Title","New lookup table wizard");
	private static final TextResource SAVE_TITLE = GraphEditor.getResources().createText("LookupTableWizard.SaveTitle","Save lookup table");
	private static final TextResource SAVE_DESCRIPTION = GraphEditor.getResources().createText("LookupTableWizard.Description","Save lookup table to .cfg file");
	private static final TextResource SAVE_ERROR = GraphEditor.getResources().createText("LookupTableWizard.SaveError","Configuration could not be saved");
	private static final String FILE_EXTENSION = "cfg";
	private static final String FILE_NAME = "lookup.cfg";
	/**
	 * The DB page is recognized by its exact class name, so a subclass of it would not match.
	 */
	private static final String DB_PAGE_CLASS_NAME = "com.tordarel.gui.commercial.wizard.lookupTable.DBLookupTablePage";
	private static final String CONFIG_ERRORS_MESSAGE = "Wizzard configuration contains errors. Would you like to finish anyway?";
	
	private LookupTableTypePage typePage;
	private List<EditLookupTablePage> editPages;
	private OutputPage outputPage;
	
	/**
	 * Null until the user leaves the type page, so finishing is unavailable before an edit page
	 * has been chosen.
	 */
	private EditLookupTablePage activePage;
	
	private IWorkbench workbench;
	private IStructuredSelection selection;
	
	private LookupTable lookupTable;
	
	private boolean saveResult = true;
	
	private ETLGraph graph = null;
	private IContainer container;
    
    @Override
	public boolean performFinish() {
    	//DB Lookup - errors in edit page
    	if (activePage != null && DB_PAGE_CLASS_NAME.equals(activePage.getClass().getName())
    			&& !activePage.isPageComplete()) {
    		MessageDialog messageDialog = new MessageDialog(getShell(), "Warning",
                    null, "DBLookup configuration contains error(´s). Would you like to save lookup table anyway?",
                    MessageDialog.WARNING, 
                    new String[] { "Save Anyway", "Cancel" }, 2);
	        // Index 0 is "Save Anyway"; Cancel or closing the dialog returns another index, which
	        // aborts the finish and keeps the wizard open.
	        int result = messageDialog.open();
	        if (result != 0) {
	            return false;
	        }    		
    	}
     	//save or createLookupTable
	    if (saveResult) {
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	try {
	    		// A fresh table is built from the shared properties, and Properties.store writes
	    		// its entries as key=value text that becomes the new file's contents.
	    		Properties lookupProps = typePage.createLookupTable().getPropertiesAsProperties();
	    		lookupProps.store(bos, null);
	    		outputPage.setInitialContents(bos.toByteArray());
	    	} catch (Exception e) {
	    		// Any failure while building or serializing keeps the wizard open instead of
	    		// writing a file.
	    		e.printStackTrace();
                return false;
	    	}
	    	// Finishing succeeds only if the output page actually created the file.
	    	return outputPage.createNewFile() != null;
	    } else {
	    	// Without saving, nothing is built here; the caller builds the table afterwards
	    	// through getLookupTable.
	    	return true;
	    }
    }

	public LookupTableWizard() {
		// With no graph, init creates one from the selected container, and the result is saved to
		// a file.
		this(null, true);
	}

	/**
	 * @param graph graph to be used for defining lookup tables dependig on node properties
	 * (used for DB Lookup)
	 * @param saveResult if true a lookup defined in the wizard will be saved into a file in Clover projects,
	 * 	otherwise it will be returned by {@link LookupTableWizard#getLookupTable()}.
	 */
	public LookupTableWizard(ETLGraph graph, boolean saveResult) {
		this.graph = graph;
		this.saveResult = saveResult;
	}

	/**
	 * Stores the workbench and selection, takes the selected lookup table, resolves
	 * the target container and creates a graph if none was given.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
    	this.workbench = workbench;
    	this.selection = selection;

		// Only an AbstractLookupTable selection is taken as the table to edit; anything else
		// starts a new table.
		if (selection.getFirstElement() instanceof AbstractLookupTable) {
			lookupTable = (LookupTable) selection.getFirstElement();
		}

		List<IResource> selectedResources = IDE.computeSelectedResources(selection);
    	if (!selectedResources.isEmpty()) {
    		// The project of the first selected resource becomes the container; with nothing
    		// selected, the workspace root is used.
    		container = selectedResources.get(0).getProject();
    	} else {
    		container = ResourcesPlugin.getWorkspace().getRoot();
    	}
    	
    	if (this.graph == null) {
    		// For the workspace root, IResource.getProject returns null, so the resource loader
    		// then gets no project.
    		this.graph = new ETLGraph(null, new ResourceLoader(container.getProject()));
    	}

		setWindowTitle(WIZARD_TITLE.toString());
     }
    
    @Override
    public void createPageControls(Composite pageContainer) {
    	super.createPageControls(pageContainer);
		HelpSupport.setHelp(pageContainer, "LookupTableWizard"); //$NON-NLS-1$
		
    }
    
    @Override
    public void addPages() {
		typePage = new LookupTableTypePage(lookupTable);
		addPage(typePage);
		
		// Every edit page receives the same Properties object, so values typed on one type's page
		// stay in the map until createLookupTable cleans them.
		for (EditLookupTablePage editLookupTablePage: LookupTableRegistry.getEditPages(graph)) {
			editLookupTablePage.setProperties(typePage.getProperties());
			// Passes the save flag to each edit page.
			editLookupTablePage.setShared(saveResult);
			addPage(editLookupTablePage);
			
	        TextResource selectButtonText = editLookupTablePage.getSelectButtonText();
			// The radio button carries the plugin's type, which getNextPage then uses as the page
			// name, so the radio order follows the registry's page order.
			typePage.addType(editLookupTablePage.getPlugin().getType(), selectButtonText);
		}	
		
		// Without saving there is no output page, and canFinish treats the null outputPage as
		// complete.
		if(saveResult){
	        outputPage = new OutputPage(selection);
	        
	        outputPage.setTitle(SAVE_TITLE.toString());
	        outputPage.setDescription(SAVE_DESCRIPTION.toString());
	        outputPage.setFileName(LookupTableWizard.FILE_NAME);
	        outputPage.setAutoExtension(LookupTableWizard.FILE_EXTENSION);
	        // The default folder comes from the project's lookup directory property, with the
	        // container's workspace.prm path passed when that file exists and null otherwise.
	        outputPage.setDefaultByProjectProperty(selection, ProjectDirs.LOOKUP_DIR.getPropertyName(), getResourcePath("workspace.prm"));

	        addPage(outputPage);
	    }
	}
    
    public void setActivePage(EditLookupTablePage page) {
    	this.activePage = page;
    }
    
    @Override
    public boolean canFinish() {
    	// The DB page can always finish, even empty; performFinish asks for confirmation when it
    	// is incomplete.
    	if (activePage != null && DB_PAGE_CLASS_NAME.equals(activePage.getClass().getName())) {
    		return true; //we allow to create empty DBLookup configuration
    	}
    	
    	// For example, a complete edit page with an output page that has no file name yet keeps
    	// Finish disabled.
    	return (activePage != null && activePage.isPageComplete() && (outputPage == null || outputPage.isPageComplete()));
    }
    
    private String getResourcePath(String defaultParamsFile) {
		// The name is resolved inside the container, and the workspace-relative full path is
		// returned.
		if (container.findMember(defaultParamsFile) != null)
			return container.findMember(defaultParamsFile).getFullPath().toString();
		else
			return null;
	}

    public LookupTable getLookupTable() {
    	// Each call cleans the shared properties and builds a new table from them.
    	return typePage.createLookupTable();
    }
    
    public IStructuredSelection getSelection() {
    	return selection;
    }

    public IWorkbench getWorkbench() {
    	return workbench;
    }

}
