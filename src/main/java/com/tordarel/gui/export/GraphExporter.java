/*
 * Exports workspace graph files to the local file system as a progress-reporting runnable. run
 * walks the given files, warns about and skips those without the graph extension, and hands each
 * other file to exportGraph. exportGraph picks the output path, asks confirmOverwrite, rebuilds
 * the file through the graph builder into a DOM document and writes it out indented. When GUI
 * stripping is on, it then rewrites the file through an XSLT resource. Overwrite answers persist
 * in overwriteMode across files, problems accumulate in statuses for getStatus, and the setters
 * must be called before run because exportGraph reads their flags.
 */
package com.tordarel.gui.export;

import com.tordarel.commons.AssertException;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.builder.ETLGraphBuilder;
import com.tordarel.gui.model.builder.ETLGraphFormatException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.aldetec.component.transform.XSLTransformer;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GraphExporter implements IRunnableWithProgress {

	/**
	 * Files to export, in the order run visits them; the list size is the total work given to the
	 * monitor.
	 */
	private List<IFile> graphs;
	/**
	 * Null means each graph is written back over its own local file, a directory receives the
	 * files by name, and any other path contributes only its parent directory.
	 */
	private File destination;
	private Shell parentShell;
	private IOverwriteQuery overwriteQuery;
	
	private enum OverwriteMode {
		ASK_USER,
		NONE,
		ALL
	}
	/**
	 * Starts at ASK_USER and moves to NONE or ALL once the user answers no-to-all or yes-to-all;
	 * as a field, that choice carries over to every later file and to later runs of this instance.
	 */
	private OverwriteMode overwriteMode = OverwriteMode.ASK_USER;
	
	/**
	 * Export options, all false until the matching setter is called; exportGraph reads them again
	 * for each file.
	 */
	private boolean stripGui;
	private boolean insertMetadata;
	private boolean insertConnections;
	private boolean insertParameters;
	private boolean insertSequence;
	private boolean insertLookup;
	
	private static final String STRIP_XSLT_RESOURCE = "cloverStripGUI.xslt";
	private static final String GRAPH_EXTENSION = "grf";
	/**
	 * Warnings and errors collected by run; nothing clears them, so they accumulate over the
	 * exporter's lifetime.
	 */
	private List<IStatus> statuses = new ArrayList<IStatus>();

	/**
	 * Creates a graph exporter for specified graphs.
	 * 
	 * @param graphs graphs that will be exported
	 * @param destination destination file or directory where graphs will be exported
	 * @param overwriteQuery query that ask use to overwrite existing file
	 * @param parentShell shell for exporting error message 
	 */
	public GraphExporter(List<IFile> graphs, File destination, IOverwriteQuery overwriteQuery, Shell parentShell) {
		this.graphs = graphs;
		this.destination = destination;
		this.parentShell = parentShell;
		this.overwriteQuery = overwriteQuery;
	}
	
	public void setStripGui(boolean stripGui) {
		this.stripGui = stripGui;
	}
	
	public void setInsertMetadata(boolean insertMetadata) {
		this.insertMetadata = insertMetadata;
	}
	
	public void setInsertConnections(boolean insertConnections) {
		this.insertConnections = insertConnections;
	}
	
	public void setInsertParameters(boolean insertParameters) {
		this.insertParameters = insertParameters;
	}
	
	public void setInsertSequence(boolean insertSequence) {
		this.insertSequence = insertSequence;
	}
	
	public void setInsertLookup(boolean insertLookup) {
		this.insertLookup = insertLookup;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Graphs exporting...", graphs.size());
		
		for (IFile graph : graphs) {
			monitor.setTaskName("Graphs exporting... " + graph.getName());
			// The name is lowercased before the check, so "Main.GRF" is exported while "notes.txt"
			// gets a warning and no export; skipped files do not call worked, so progress does not
			// advance for them.
			if (!graph.getName().toLowerCase().endsWith(GRAPH_EXTENSION)) {
				IStatus status = new Status(IStatus.WARNING, "Graph export", graph.getName() + " is not a " + ProductCustomization.getShortProductName() + " graph");
				statuses.add(status);
				continue;
			}
			// A cancel answer in confirmOverwrite surfaces as InterruptedException, which is
			// swallowed so export goes on with the next graph and records no status. Any other
			// failure records an ERROR status, preferring the message of an AssertException's
			// cause, and returns at once, so the remaining graphs are not exported and the refresh
			// and monitor.done below are skipped.
			try {
				exportGraph(graph);
			} catch (InterruptedException e) {
			} catch (AssertException ae) {
				Throwable t = ae.getCause();
				IStatus status = new Status(IStatus.ERROR, "Graph export", -1, t != null ? t.getMessage() : ae.getMessage(), null);
				statuses.add(status);
				return;
			} catch (Exception e) {
				IStatus status = new Status(IStatus.ERROR, "Graph export", -1, e.getMessage(), null);
				statuses.add(status);
				return;
			}
			
			monitor.worked(1);
		}
		
		// refresh all projects in workspace
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			try {
				// Refreshing to full depth makes the files written by the export visible in the
				// workspace; a CoreException only skips that one project.
				project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			} catch (CoreException e) {
				// exception ignored
			}
		}
		
		monitor.done();
	}
	
	private void exportGraph(IFile file)
			throws InterruptedException, IOException, 
				ETLGraphFormatException, SAXException, ParserConfigurationException, 
				TransformerFactoryConfigurationError, TransformerException  {
		
		// create output path
		File outputFile;
		// With file a.grf, a directory destination /tmp/out gives /tmp/out/a.grf, while a
		// non-directory destination /tmp/out.grf gives /tmp/a.grf because only its parent is used.
		// A null destination overwrites the source, which needs a local location, hence the
		// IOException when there is none.
		if (destination == null) {
			if (file.getLocation() == null) {
				throw new IOException("You must specify local destination directory for exporting of graphs from remote servers.");
			}
			outputFile = file.getLocation().toFile();
		} else if (destination.isDirectory()) {
			outputFile = new File(destination.getAbsolutePath(), file.getName());
		} else { // dir is a file
			outputFile = new File(destination.getParentFile(), file.getName());
		}
		
		// A false answer skips this file silently; a cancel throws InterruptedException out to
		// run.
		if (!confirmOverwrite(outputFile))
			return;
		
		ETLGraphBuilder builder = new ETLGraphBuilder();
		// The builder reads the source into the model first; the options below are set afterwards
		// but before write, which is where the output document is produced.
		ETLGraph graph = builder.buildGraphModel(file);
		
		// set builder options
		builder.setToInternalMetadata(insertMetadata);
		builder.setToInternalParameters(insertParameters);
		builder.setToInternalConnections(insertConnections);
		builder.setToInternalSequence(insertSequence);
		builder.setToInternalLookup(insertLookup);
		
		// write document		
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		builder.write(graph, document);
		
		// convert document to stream
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(outputFile);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
		
		// strip GUI if neccessary
		if (stripGui) {
			// The same DOMSource is fed through the stripping stylesheet, loaded from this class's
			// package on the classpath, and the result overwrites the file written just above.
			XSLTransformer xsltTransformer = new XSLTransformer();
			InputStream xsltStream = GraphExporter.class.getResourceAsStream(STRIP_XSLT_RESOURCE);
			FileOutputStream outputStream = null;
			try {
				xsltTransformer.init(xsltStream);
				outputStream = new FileOutputStream(outputFile);
				xsltTransformer.transform(source, outputStream);
			}
			catch (Exception e) {
				// Failures here are shown in a dialog instead of being thrown, so run still counts
				// the file as exported and continues; a SAXParseException cause lets the message
				// name the row and column.
				if (e.getCause() instanceof SAXParseException) {
					SAXParseException cause = (SAXParseException) e.getCause();
					MessageDialog.openError(
							parentShell, 
							"ETL Graph Transformation Error", 
							"The file '" + file.getName() + "' is not valid at row " + cause.getLineNumber() + " and at column " + cause.getColumnNumber() + ".");
				}
				else {
					MessageDialog.openError(
							parentShell, 
							"ETL Graph Transformation Error", 
							"The file " + file.getName() + "is not valid.");
					e.printStackTrace();
				}
				return;
			}
			finally {
				// The nested finally closes the stylesheet stream even when closing the output
				// stream throws.
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} finally {
					if (xsltStream != null) {
						xsltStream.close();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the file does not exist yet. For an existing file, an unwritable one gives
	 * an error dialog and false, and a stored NONE or ALL answers without asking. Otherwise the
	 * query decides: CANCEL throws InterruptedException, NO returns false, NO_ALL and ALL also
	 * store the answer, and any other reply such as YES falls through to true.
	 */
	private boolean confirmOverwrite(File outputfile) throws InterruptedException {
		if (outputfile.exists()) {
			if (!outputfile.canWrite()) {
				MessageDialog.openError(parentShell, "IO error", "File '" + outputfile.getName() + "' exists and is not writable.");
				return false;
			}
			
			if (overwriteMode == OverwriteMode.NONE)
				return false;
			if (overwriteMode == OverwriteMode.ALL)
				return true;

			String overwrite = overwriteQuery.queryOverwrite(outputfile.getAbsolutePath());
			if (overwrite.equals(IOverwriteQuery.CANCEL)) {
				throw new InterruptedException();
			} else if (overwrite.equals(IOverwriteQuery.NO)) {
				return false;
			} else if (overwrite.equals(IOverwriteQuery.NO_ALL)) {
				overwriteMode = OverwriteMode.NONE;
				return false;
			} else if (overwrite.equals(IOverwriteQuery.ALL)) {
				overwriteMode = OverwriteMode.ALL;
			}
		}
		return true;
	}
	
	/*
	 * Returns problems collected during export
	 */
	public IStatus getStatus() {
		// Wraps the collected statuses as children of one MultiStatus, whose severity is the
		// highest among them, so an empty list reports OK.
		IStatus[] errors = new IStatus[statuses.size()];
		statuses.toArray(errors);
		
		return new MultiStatus(PlatformUI.PLUGIN_ID, IStatus.OK, errors, "Problems were encountered during export:", null);
	}
}
