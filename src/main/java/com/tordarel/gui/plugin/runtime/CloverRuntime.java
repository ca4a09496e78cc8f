package com.tordarel.gui.plugin.runtime;

import com.tordarel.gui.ConnectorItem;
import com.tordarel.gui.launching.ui.ETLGraphLaunchShortcut;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;

import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.exception.ConfigurationStatus;

/**
 * Operations the GUI runs against a graph on a particular runtime, such as launching, checking
 * configuration and reading edge or view data.
 */
public interface CloverRuntime extends NamedRuntime {
	
	GraphLaunchResult launchGraph(IFile iFile, String mode, ETLGraphLaunchShortcut cloverDefaultLaunchShortcut) throws CloverRuntimeException, InterruptedException;
	
	ConfigurationStatus runCheckConfig(IFile iFile) throws CloverRuntimeException, InterruptedException;
	
	NewSimulation getEdgeDebugData(IFile iFile, EdgeDebugOptions edgeDebugOptions, RecordReceiver receiver) throws CloverRuntimeException, InterruptedException;
	
	/**
	 * Returns the places where debug data for the given edge can be found; it may be empty.
	 */
	List<ConnectorItem> getEdgeDebugDataLocation(Connector edge) throws CloverRuntimeException;
	
	NewSimulation getViewData(IFile iFile, ViewDataOptions viewDataOptions, RecordReceiver receiver) throws CloverRuntimeException, InterruptedException;
	
	/**
	 * Prepares a {@link DBConnection} instance to use.
	 * 
	 * The implementations may do some more initialization here.  
	 * 
	 * @param projectResource project resource in which the method is used
	 * @param id connection identifier
	 * @param connectionProperties properties of the connection
	 * @return {@code DBConnection} instance, ready to be connected
	 * @throws CloverRuntimeException 
	 */
	DBConnection getDBConnection(IResource projectResource, String id, Properties connectionProperties) throws CloverRuntimeException;

	/**
	 * Updates the given graph to the format which can be used by the runtime.
	 * @param etlGraph
	 */
	void updateModel(ETLGraph etlGraph);
}
