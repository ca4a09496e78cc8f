/*
 * Exports a lookup table to a properties file, together with any of its metadata and database
 * connection that are still stored inside the graph. setLookupTable must be called before the
 * wizard adds its pages, because addPages reads the table. It builds one OutputPage for the table
 * and one further page for each internal metadata or connection, with that page's contents already
 * serialized. addPages also records the file names of these dependencies in fields. performFinish
 * creates the dependency files first and turns their locations into project-relative paths. It
 * then writes those paths into the table's properties, and only after that creates the table file
 * from page 0.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard for exporting lookup table and its metadata and db connection 
 */
class ExportLookupTableWizard extends Wizard {
	
	static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("ExportLookupTable.ErrorTitle", "Saving error");
	/**
	 * The {0} placeholder receives the file name of the page that failed.
	 */
	static final TextResource FILE_ERROR_MESSAGE = GraphEditor.getResources().createText("ExportLookupTable.ErrorMessage", "File {0} could not be created.");
	
	private static final TextResource LOOKUP_TITLE = GraphEditor.getResources().createText("ExportLookupTable.LookupTitle", "Export lookup table - ");
	private static final TextResource LOOKUP_DESCRIPTION = GraphEditor.getResources().createText("ExportLookupTable.LookupDescription", "Save lookup table properties to file");
	private static final TextResource CONNECTION_TITLE = GraphEditor.getResources().createText("ExportLookupTable.ConnectionTitle", "Export db connection");
	private static final TextResource CONNECTION_DESCRIPTION = GraphEditor.getResources().createText("ExportLookupTable.ConnectionDescription", "Save db connection properties to file");
	private static final TextResource METADATA_TITLE = GraphEditor.getResources().createText("ExportLookupTable.MetadataTitle", "Export metadata - ");
	private static final TextResource METADATA_DESCRIPTION = GraphEditor.getResources().createText("ExportLookupTable.MetadataDescription", "Save metadata to file");
	

	/**
	 * addPages and performFinish both dereference this field, so it must be set through
	 * setLookupTable before either runs.
	 */
	private LookupTable lookupTable;
	/**
	 * resolveProjectPath casts the first element of this selection to IProject.
	 */
	private IStructuredSelection selection;
	private ETLGraph graph;
	//pages in array: firstly lookup table, next external metadata and connection files
	private OutputPage[] pages;
	//pre-loaded metadata and connection file names from graph
	private String metadataFileName;
	/**
	 * Holds the stored path of an already external resource, the proposed name of a new export, or
	 * null when the table has no such dependency.
	 */
	private String connectionFileName;
	

	public ExportLookupTableWizard(IStructuredSelection selection, ETLGraph graph) {
		super();
		this.selection = selection;
		this.graph = graph;
		setWindowTitle("");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		//using temp list to init pages instead of array
		List<OutputPage> pages = new ArrayList<OutputPage>();
		
		// Any failure while building pages is only reported in a dialog, and the pages added
		// before it are still kept in the array.
		try {
			//create lookup table page:
			ExString lookupName = (ExString) lookupTable.getPropertyValue(AbstractLookupTable.NAME_PROPERTY);
			String pageTitle = LOOKUP_TITLE.toString() + lookupName.toString() + "(" + lookupTable.getId() + ")";
			OutputPage lookupPage = new OutputPage(selection, pageTitle, LOOKUP_DESCRIPTION.toString());
			// A table named "rates" is proposed as "rates.cfg".
			lookupPage.setFileName(new ExString(lookupName.toString() + ".cfg", lookupTable).getValue());
			lookupPage.setDefaultByProjectProperty(selection, ProjectDirs.LOOKUP_DIR.getPropertyName(), resolveProjectPath("workspace.prm"));
			addPage(lookupPage);
			pages.add(lookupPage);
			
			//create page for export of metadata if not external:
			GraphMetadata metadata = graph.getMetadata(((ExString)lookupTable.getPropertyValue(AbstractLookupTable.METADATA_PROPERTY)).getValue());
			if (metadata != null) {
				// External metadata keeps its file URL as the name to reuse; internal metadata
				// starts from its name, and ".fmt" is appended below.
				ExString metadataFileName =  metadata.isExternal() ? 
						(ExString) metadata.getPropertyValue(GraphMetadata.FILE_URL_PROPERTY) :
						(ExString) metadata.getPropertyValue(GraphMetadata.NAME_PROPERTY);
				if (!metadata.isExternal()) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					//write metadata to a buffer
					MetadataBuilder.writeMetadataToStream(metadata, os);
					String metadataTitle = METADATA_TITLE.toString() + metadataFileName + "(" + metadata.getId() + ")";
					OutputPage metadataPage = new OutputPage(selection, metadataTitle, METADATA_DESCRIPTION.toString());
					// Metadata named "Customer" is proposed as "Customer.fmt".
					metadataFileName = new ExString(metadataFileName.toString() + ".fmt", metadataFileName.getElementBase());
					metadataPage.setFileName(metadataFileName.getValue());
					metadataPage.setDefaultByProjectProperty(selection, ProjectDirs.META_DIR.getPropertyName(), resolveProjectPath("workspace.prm"));
					//initial contents for the metadata export declared here!!!
					metadataPage.setInitialContents(os.toByteArray());
					os.close();
					addPage(metadataPage);
					pages.add(metadataPage);					
				} 
				// For external metadata no page is added, so this stored URL is what performFinish
				// writes into the table properties.
				this.metadataFileName = metadataFileName.toString();
						
			}
			
			//create page for db connection export if not external:
			DBConnection conn = (DBConnection) lookupTable.getConnection();
			if (conn != null) {
				// An external connection reuses its DB config path; an internal one uses its name,
				// with ".cfg" appended below.
				ExString connFile = conn.isExternal() ? 
						conn.getDBConfig() :
						(ExString) conn.getPropertyValue(DBConnection.NAME_PROPERTY);
				if (!conn.isExternal()) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					Properties connProps = conn.getConnectionProperties(false, false);
					// The connection properties are written in standard java.util.Properties text
					// form, which becomes the initial file content.
					connProps.store(os, null);
					String connTitle = CONNECTION_TITLE.toString() + connFile + "(" + conn.getId() + ")";
					OutputPage connectionPage = new OutputPage(selection, connTitle, CONNECTION_DESCRIPTION.toString());
					connFile = new ExString(connFile.toString() + ".cfg", connFile.getElementBase());
					connectionPage.setFileName(connFile.getValue());
					connectionPage.setDefaultByProjectProperty(selection, ProjectDirs.CONN_DIR.getPropertyName(), resolveProjectPath("workspace.prm"));
					//initial content for the connection export declared here!!!
					connectionPage.setInitialContents(os.toByteArray());
					os.close();
					addPage(connectionPage);
					pages.add(connectionPage);					
				} 
				this.connectionFileName = connFile.toString();
			} else {
				// Setting null here keeps performFinish from writing a connection reference when
				// the table has no connection.
				this.connectionFileName = null;
			}
		} catch (Exception e) {
			MessageDialog.openError(getShell(), ERROR_TITLE.toString(), e.getMessage());
		}
		// When building succeeds, index 0 is the lookup page, followed by the metadata page and
		// then the connection page, each present only if it was added.
		this.pages = pages.toArray(new OutputPage[pages.size()]);
	}

	//resolves the full path of the given project member, used to init the default directory:
	private String resolveProjectPath(String defaultParamsFile) {
		IResource resource = ((IProject)selection.getFirstElement()).findMember(defaultParamsFile);
		
		return resource != null? resource.getFullPath().toString() : "";
	}
	
	public void setLookupTable(LookupTable lookup) {
		lookupTable = lookup;
	}

	public boolean performFinish() {

		IFile tmpfFile;
		
		//distinguish metadata and connection files:
		IFile metadataFile = null;
		IFile connectionFile = null;
		// The loop starts at 1 so the dependency files exist before the table file, whose content
		// must refer to their paths.
		for (int i = 1; i < pages.length; i++) {
			// A failed creation returns false, which keeps the wizard open, and files already
			// created earlier in this loop stay in place.
			if ((tmpfFile = pages[i].createNewFile()) == null) {
				MessageDialog.openError(getShell(), ERROR_TITLE.toString(), MessageFormat.format(FILE_ERROR_MESSAGE.toString(), pages[i].getFileName()));
				return false;
			}
			// Pages are told apart by the directory property they were configured with, not by
			// their position.
			if (pages[i].getDirProperty().equals(ProjectDirs.META_DIR.getPropertyName())) {
				metadataFile = tmpfFile;
			} else if (pages[i].getDirProperty().equals(ProjectDirs.CONN_DIR.getPropertyName())) {
				connectionFile = tmpfFile;
			}
		}
		
		//prepare external metadata and connection relative paths (or reuse the paths from graph):
		ExString externalMetadataFile = null;
		if (metadataFile != null) {
			// The new file's full workspace path is mapped to a graph resource and then to a path
			// relative to the project.
			ICommonResource resource = ResourceUtil.getResource(graph, metadataFile.getFullPath().toPortableString());
			externalMetadataFile = ResourceUtil.toProjectPath(graph, resource);
		} else if (this.metadataFileName != null) {
			externalMetadataFile = new ExString(metadataFileName, lookupTable.getGraph());
		}
		ExString externalConnectionFile = null;
		if (connectionFile != null) {
			ICommonResource resource = ResourceUtil.getResource(graph, connectionFile.getFullPath().toPortableString());
			externalConnectionFile = ResourceUtil.toProjectPath(graph, resource);
		} else if (this.connectionFileName != null) {
			externalConnectionFile = new ExString(connectionFileName, lookupTable.getGraph());
		}

		//adjust lookup table properties for the export:
		Properties newProps = lookupTable.getPropertiesAsProperties();
		
		//write the lookup table properties to a buffer and store the content: 
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			//set external metadata and connection file if any:
			if (externalMetadataFile != null) {
				newProps.put(AbstractLookupTable.METADATA_PROPERTY, externalMetadataFile.toString());
			}
			if (externalConnectionFile != null) {
				// The connection reference is written through the table itself rather than put
				// directly under a key, as is done for the metadata.
				lookupTable.setExternalConnectionProperty(newProps, externalConnectionFile);
			}

			newProps.store(os, null);
			// The table's content is known only after the dependency paths have been put in, so it
			// is set here rather than in addPages.
			pages[0].setInitialContents(os.toByteArray());
			os.close();
		} catch (IOException e) {
			MessageDialog.openError(getShell(), ERROR_TITLE.toString(), MessageFormat.format(FILE_ERROR_MESSAGE.toString(), pages[0].getFileName()));
			return false;
		}
		
		//create lookup table file
		if ((tmpfFile = pages[0].createNewFile()) == null) {
			MessageDialog.openError(getShell(), ERROR_TITLE.toString(), MessageFormat.format(FILE_ERROR_MESSAGE.toString(), pages[0].getFileName()));
			return false;
		}
		return true;
		
	}

}
