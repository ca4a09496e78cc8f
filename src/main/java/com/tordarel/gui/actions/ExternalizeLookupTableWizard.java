/*
 * Writes a lookup table's settings to a .cfg file in the project, first exporting its metadata and
 * database connection to their own files when they are stored inside the graph. setLookup must run
 * before addPages. addPages builds one output page for the lookup and one for each internal
 * metadata or connection, filled with their serialized content. performFinish creates those
 * secondary files first, points the lookup's metadata and connection properties at them, and only
 * then serializes the lookup and creates its file. Callers read the resulting paths back through
 * the getters.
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
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Wizard, that creates and exports lookup table properties to file,
 * metadata and db connection to file (if exist). 
 * Also sets lookup properties with valid values of metadata and db connection paths.
 *
 */
class ExternalizeLookupTableWizard extends Wizard {

	/**
	 * Visible to the whole package; the {0} in errorMessage is filled with the failing page's file
	 * name through MessageFormat.
	 */
	final static TextResource errorTitle        = GraphEditor.getResources().createText(
			"ExternalizeLookupTable.ErrorTitle", "Saving error");
	final static TextResource errorMessage      = GraphEditor.getResources().createText(
			"ExternalizeLookupTable.ErrorMessage", "File {0} could not be created.");

	private static final TextResource lookupTitle           = GraphEditor.getResources().createText(
			"ExternalizeLookupTable.LookupTitle", "Externalize lookup table - ");
	private static final TextResource lookupDescription     = GraphEditor.getResources().createText(
			"ExternalizeLookupTable.LookupDescription", "Save lookup table properties to file");
	private static final TextResource connectionTitle       = GraphEditor.getResources().createText(
			"ExternalizeLookupTable.ConnectionTitle", "Externalize db connection");
	private static final TextResource connectionDescription = GraphEditor.getResources().createText(
			"ExternalizeLookupTable.ConnectionDescription", "Save db connection properties to file");
	private static final TextResource metadataTitle         = GraphEditor.getResources().createText(
			"ExternalizeLookupTable.MetadataTitle", "Externalize metadata - ");
	private static final TextResource metadataDescription   = GraphEditor.getResources().createText(
			"ExternalizeLookupTable.MetadataDescription", "Save metadata to file");

	/**
	 * Set through setLookup, which must be called before addPages reads it.
	 */
	private LookupTable lookup;
	private Properties lookupProperties;

	private IStructuredSelection selection;
	private ETLGraph graph;

	/**
	 * Index 0 holds the lookup page, and later entries hold the metadata and connection pages in
	 * the order addPages added them; performFinish relies on that order.
	 */
	private OutputPage[] outputPages;

	/**
	 * After addPages these hold either the external file reference or the proposed name of the new
	 * file. performFinish replaces the proposed name with the created file's project path. They
	 * are null when the lookup has no metadata or connection.
	 */
	private String metadataPath;
	private String connectionPath;
	private String lookupFilePath;

	public ExternalizeLookupTableWizard(IStructuredSelection selection, ETLGraph graph) {
		this.selection = selection;
		this.graph = graph; 
	}

	@Override
	public void addPages() {
		List<OutputPage> pages = new ArrayList<OutputPage>();
		try {
			ExString lookupName = (ExString) lookup.getPropertyValue(AbstractLookupTable.NAME_PROPERTY);
			// lookup
			String pageTitle = lookupTitle.toString() + lookupName.toString() + "(" + lookup.getId() + ")"; 

			OutputPage lookupPage = new OutputPage(selection, pageTitle, lookupDescription.toString()); 
			// For a lookup named Customers the page proposes Customers.cfg, and the title joins
			// the title text, the name and the lookup id in parentheses.
			lookupPage.setFileName((new ExString(lookupName.toString() + ".cfg", lookup)).getValue());
			lookupPage.setDefaultByProjectProperty(selection, ProjectDirs.LOOKUP_DIR.getPropertyName(), resolveProjectPath("workspace.prm"));
			addPage(lookupPage);
			pages.add(lookupPage);

			// The lookup's metadata property holds an id that is resolved in the graph; a null
			// result skips the metadata page and clears metadataPath.
			GraphMetadata metadata = graph.getMetadata(((ExString) lookup.getPropertyValue(AbstractLookupTable.METADATA_PROPERTY)).getValue());
			if (metadata != null) {
				// metadata
				ExString metadataFileName = null; 
				// External metadata already lives in a file, so only its file URL is kept and no
				// page is added.
				if (metadata.isExternal()) {
					metadataFileName = (ExString) metadata.getPropertyValue(GraphMetadata.FILE_URL_PROPERTY);
				} else {

					metadataFileName = (ExString) metadata.getPropertyValue(GraphMetadata.NAME_PROPERTY);

					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// The internal metadata definition is serialized in memory and becomes the
					// initial contents of a page named after the metadata with .fmt appended.
					MetadataBuilder.writeMetadataToStream(metadata, os);

					String metadataPageTitle = metadataTitle.toString() + metadataFileName + "(" + metadata.getId() + ")";

					OutputPage metadataPage = new OutputPage(selection, metadataPageTitle, metadataDescription.toString()); 
					metadataFileName = new ExString(metadataFileName.toString() + ".fmt", metadataFileName.getElementBase());  
					metadataPage.setFileName(metadataFileName.getValue());
					metadataPage.setDefaultByProjectProperty(selection, ProjectDirs.META_DIR.getPropertyName(), resolveProjectPath("workspace.prm"));
					metadataPage.setInitialContents(os.toByteArray());
					os.close();
					addPage(metadataPage);
					pages.add(metadataPage);

				}

				metadataPath = metadataFileName.toString();
			} else 
				metadataPath = null;

			DBConnection conn = (DBConnection) lookup.getConnection();
			if (conn != null) {
				// connection
				ExString connFile = null;
				// An external connection keeps its config reference. An internal one has its
				// properties written in Properties format to a page named after the connection
				// with .cfg appended.
				if (conn.isExternal()) {
					connFile = conn.getDBConfig();
				} else {

					connFile = (ExString) conn.getPropertyValue(DBConnection.NAME_PROPERTY);

					ByteArrayOutputStream os = new ByteArrayOutputStream();
					Properties connProps = conn.getConnectionProperties(false, false);
					connProps.store(os, null);

					String connTitle = connectionTitle.toString() + connFile + "(" + conn.getId() + ")";

					OutputPage connectionPage = new OutputPage(selection, connTitle, connectionDescription.toString());
					connFile = new ExString(connFile.toString() + ".cfg", connFile.getElementBase());  
					connectionPage.setFileName(connFile.getValue());
					connectionPage.setDefaultByProjectProperty(selection, ProjectDirs.CONN_DIR.getPropertyName(), resolveProjectPath("workspace.prm"));
					connectionPage.setInitialContents(os.toByteArray());
					os.close();
					addPage(connectionPage);
					pages.add(connectionPage);
				}
				connectionPath = connFile.toString();
			} else 
				connectionPath = null;

		} catch (Exception e) {
			// Any failure stops adding pages, but the pages built so far still become outputPages
			// below.
			MessageDialog.openError(getShell(), errorTitle.toString(), e.getMessage());
		}

		outputPages = pages.toArray(new OutputPage[pages.size()]);
	}

	/**
	 * Looks up workspace.prm in the project given as the first selected element and returns its
	 * full workspace path, or an empty string when the project has no such member.
	 */
	private String resolveProjectPath(String defaultParamsFile) {
		IResource resource = ((IProject) selection.getFirstElement()).findMember(defaultParamsFile);
		return resource != null ? resource.getFullPath().toString() : "";
	}

	/**
	 * Stores the lookup and reads its properties as a Properties object at this point; this must
	 * happen before addPages.
	 */
	public void setLookup(LookupTable lookup) {
		this.lookup = lookup;
		this.lookupProperties = lookup.getPropertiesAsProperties();
	}

	public Properties getLookupProperties() {
		return lookupProperties;
	}

	@Override
	public boolean performFinish() {
		IFile metadataFile  = null;
		IFile connectionFile = null;

		// Starts at 1 because the lookup file at index 0 must be written last, after its metadata
		// and connection paths point to the files created here.
		for (int i = 1; i < outputPages.length; i++) {
			IFile tmpfFile;
			// A null result leaves the wizard open for another attempt, while a returned file that
			// does not exist closes the dialog.
			if ((tmpfFile = outputPages[i].createNewFile()) == null) {
				MessageDialog.openError(getShell(), errorTitle.toString(), MessageFormat.format(errorMessage.toString(), outputPages[i].getFileName()));
				return false;
			} else if (!tmpfFile.exists()) {
				MessageDialog.openError(getShell(), errorTitle.toString(), MessageFormat.format(errorMessage.toString(), outputPages[i].getFileName()));
				closeDialog();
				return false;
			} 
			// Each page is matched to its role by the project directory property it was given in
			// addPages.
			if (outputPages[i].getDirProperty().equals(ProjectDirs.META_DIR.getPropertyName())) {
				metadataFile = tmpfFile;
			} else if (outputPages[i].getDirProperty().equals(ProjectDirs.CONN_DIR.getPropertyName())) {
				connectionFile = tmpfFile;
			}
		}

		// metadata
		if (metadataFile != null) {
			// Converts the created file's full workspace path into a project path, which is the
			// form the lookup property stores.
			ICommonResource resource = ResourceUtil.getResource(graph, metadataFile.getFullPath().toPortableString());
			metadataPath = ResourceUtil.toProjectPath(graph, resource).toString();
		} 
		lookup.setPropertyValue(AbstractLookupTable.METADATA_PROPERTY, new ExString(metadataPath));

		// connection
		if (connectionFile != null) {
			ICommonResource resource = ResourceUtil.getResource(graph, connectionFile.getFullPath().toPortableString());
			connectionPath = ResourceUtil.toProjectPath(graph, resource).toString();
		}
		lookup.setExternalConnectionProperty(new ExString(connectionPath));

		// lookup
		Properties newProps = lookup.getPropertiesAsProperties();
		// The lookup properties are read after the updates above, so the serialized lookup file
		// carries the new metadata and connection paths.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			newProps.store(os, null);
			outputPages[0].setInitialContents(os.toByteArray());
			os.close();
		} catch (IOException e) {
			MessageDialog.openError(getShell(), errorTitle.toString(), MessageFormat.format(errorMessage.toString(), outputPages[0].getFileName()));
			return false;
		}
		IFile tmpfFile;
		if ((tmpfFile = outputPages[0].createNewFile()) == null) {
			MessageDialog.openError(getShell(), errorTitle.toString(), MessageFormat.format(errorMessage.toString(), outputPages[0].getFileName()));
			return false;
		} else if (!tmpfFile.exists()) {
			MessageDialog.openError(getShell(), errorTitle.toString(), MessageFormat.format(errorMessage.toString(), outputPages[0].getFileName()));
			closeDialog();
			return false;
		} else {
			// lookupFilePath is set only after a successful creation; otherwise getLookupFilePath
			// keeps returning null.
			lookupFilePath = tmpfFile.getFullPath().toPortableString();
		}

		return true;
	}

	/**
	 * Closes only when the wizard runs in a WizardDialog; any other container is left open.
	 */
	private void closeDialog() {
		IWizardContainer container = getContainer();
		if (container instanceof WizardDialog) {
			WizardDialog wd = (WizardDialog)container;
			wd.close();
		}
	}

	public String getLookupFilePath() {
		return lookupFilePath;
	}

	public String getMetadataPath() {
		return metadataPath;
	}

	public String getConnectionPath() {
		return connectionPath;
	}
}
