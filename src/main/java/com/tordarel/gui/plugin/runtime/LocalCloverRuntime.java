/*
 * Runs and inspects graphs with the engine installed locally. launchGraph builds a launch
 * configuration flagged for the default engine, reads the graph id from the file and starts the
 * launch. runCheckConfig loads the graph with a compile classpath made of the engine's lib jars
 * plus every engine plugin library, runs the analyzer's disableNodesInPhases step and checks
 * configuration. Edge debug and view data return simulations over local data, and database
 * connections are plain JDBC connection objects.
 */
package com.tordarel.gui.plugin.runtime;

import com.tordarel.gui.ConnectorItem;
import com.tordarel.gui.DebugConnector;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.launching.LaunchConfigGenerator;
import com.tordarel.gui.launching.ui.ETLGraphLaunchShortcut;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.preferences.PluginPreferencesConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.DebugUITools;
import org.aldetec.connection.jdbc.DBConnectionImpl;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.GraphConfigurationException;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.graph.JobType;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.TransformationGraphAnalyzer;
import org.aldetec.graph.TransformationGraphXMLReaderWriter;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.plugin.PluginDescriptor;
import org.aldetec.plugin.Plugins;
import org.aldetec.util.file.FileUtils;

public class LocalCloverRuntime extends CloverRuntimeAdapter {
	
	public static final String ID = "local";

	@Override
	public String getName() {
		return "Local " + ProductCustomization.getShortProductName();
	}

	@Override
	public GraphLaunchResult launchGraph(IFile graph, String mode, ETLGraphLaunchShortcut shortcut) throws CloverRuntimeException {
		LaunchConfigGenerator launchConfigGenerator = new LaunchConfigGenerator() {
			@Override
			protected void customizeConfiguration(ILaunchConfigurationWorkingCopy wc) {
				// Sets the default-engine flag on each configuration this generator produces.
				wc.setAttribute("com.tordarel.gui.launching.DEFAULT_ENGINE_ATTR", true);
			}
		};
		// May return null; the graph id is still read and returned with a null configuration, and
		// nothing is launched.
		ILaunchConfiguration config = launchConfigGenerator.getLaunchConfiguration(graph, shortcut.getLocalRunConfigurationType());
		String graphID = null;
		try {
			// The id is read before launching, so an unreadable file fails with
			// CloverRuntimeException and no launch starts.
			graphID = readGraphId(graph);
		} catch (XMLConfigurationException e) {
			throw new CloverRuntimeException(e);
		} catch (CoreException e) {
			throw new CloverRuntimeException(e);
		}
		if (config != null) {
			DebugUITools.launch(config, mode);
		}
		return new GraphLaunchResult(graphID, config);
	}
	
	private static String readGraphId(IFile graph) throws XMLConfigurationException, CoreException {
		// Reads only the id from the file's content stream; getContents throws CoreException when
		// the resource cannot be read.
		return new TransformationGraphXMLReaderWriter(null).readId(graph.getContents());
	}

	/**
	 * Checks the graph in the local engine; the project needs a file-system location, which
	 * getGraphForCheckConfig also turns into the context URL.
	 */
	@Override
	public ConfigurationStatus runCheckConfig(IFile graphFile) throws CloverRuntimeException {
		// check if the project is local
		if (graphFile.getProject().getLocation() == null) {
			throw new CloverRuntimeException("Not a local project");
		}
		TransformationGraph graph = getGraphForCheckConfig(graphFile);
		try {
			// Changes the graph before checkConfig runs; a failure here stops the check with a
			// CloverRuntimeException.
			TransformationGraphAnalyzer.disableNodesInPhases(graph);
		} catch (GraphConfigurationException e) {
			throw new CloverRuntimeException("Failed to remove disabled/pass-through nodes from graph", e);
		}
		ConfigurationStatus result = graph.checkConfig(null);
		graph.free();   //releases the resources of all components
		return result;
	}
	
	/**
	 * Builds a runtime context with the compile classpath, the project directory as context URL
	 * and a job type, then loads the graph from the file.
	 */
	protected TransformationGraph getGraphForCheckConfig(IFile graphFile) throws CloverRuntimeException {
		GraphRuntimeContext runtimeContext = new GraphRuntimeContext();

		String engineLocation;
		try {
			engineLocation = PluginPreferencesConstants.getCloverEngineLocation();
		} catch (IOException e) {
			throw new CloverRuntimeException("Clover engine location does not exist.", e);
		}
		// Compile classpath is every jar in the engine lib directory plus all libraries of the
		// engine plugins. listFiles returns null if the directory is missing (no engine present):
		// then no jar is listed.
		File engineLibDirectory = new File(FileUtils.appendSlash(engineLocation) + "lib");
		File[] jars = engineLibDirectory.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}

		});
		if (jars == null) jars = new File[0];

		// Engine jars come first, then plugin libraries; for example, two lib jars and one plugin
		// with three libraries give five URLs.
		List<URL> classPaths = new ArrayList<URL>(jars.length);
		for (File jar : jars) {
			try {
				classPaths.add(jar.toURI().toURL());
			} catch (MalformedURLException e) {
				// A local file path is not expected to fail URL conversion, so this is raised as
				// an unchecked exception.
				throw new IllegalStateException("Unexpected error. Clover engine libraries are not reachable via URL: " + jar);
			}
		}
		
		for (PluginDescriptor pd : Plugins.getPluginDescriptors().values()) {
			for (URL url : pd.getLibraryURLs()) {
				classPaths.add(url);
			}
		}

		runtimeContext.setCompileClassPath(classPaths.toArray(new URL[classPaths.size()]));

		try {
			String projectPath = graphFile.getProject().getLocation().toString();
			// The trailing slash makes the context URL denote a directory, so relative paths in
			// the graph resolve inside the project.
			projectPath = FileUtils.appendSlash(projectPath);
			runtimeContext.setContextURL(FileUtils.getFileURL(projectPath));
			//the graph passed to checkConfig() needs to have a valid JobType
			runtimeContext.setJobType(JobType.fromFileName(graphFile.getName()));
			return TransformationGraphXMLReaderWriter.loadGraph(graphFile.getContents(), runtimeContext);
		}
		catch (Exception e) {
			throw new CloverRuntimeException(e);
		}
	}

	@Override
	public NewSimulation getEdgeDebugData(IFile iFile, EdgeDebugOptions edgeDebugOptions, RecordReceiver receiver) throws CloverRuntimeException {
		// Only wraps the options and receiver; nothing is read until the simulation's run method
		// is called.
		return new EdgeDebugSimulation(edgeDebugOptions, receiver);
	}
	
	@Override
	public NewSimulation getViewData(IFile iFile, ViewDataOptions viewDataOptions, RecordReceiver receiver)	throws CloverRuntimeException {
		return new LocalViewData(viewDataOptions, receiver);
	}

	@Override
	public List<ConnectorItem> getEdgeDebugDataLocation(Connector connector) throws CloverRuntimeException {
		// A connector without a debug file name yields an empty list; otherwise the list holds
		// exactly one DebugConnector pointing at that file.
		if (connector.getDebugFileName() != null) {
			return Collections.<ConnectorItem>singletonList(new DebugConnector(connector, new File(connector.getDebugFileName())));
		}
		return Collections.emptyList();
	}

	@Override
	public DBConnection getDBConnection(IResource projectResource, String id, Properties connectionProperties) {
		// Creates the connection object only; it is not connected here.
		return new DBConnectionImpl(id, connectionProperties);
	}

}
