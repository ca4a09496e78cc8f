/*
 * Base runtime giving each interface operation a default so subclasses override only what they
 * support: the launch, check-config, edge-debug and view-data operations return null, updateModel
 * does nothing, and getDBConnection throws UnsupportedOperationException. getEdgeDebugDataLocation
 * and getName are left to subclasses.
 */
package com.tordarel.gui.plugin.runtime;

import com.tordarel.gui.launching.ui.ETLGraphLaunchShortcut;
import com.tordarel.gui.model.ETLGraph;

import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.exception.ConfigurationStatus;

public abstract class CloverRuntimeAdapter implements CloverRuntime {

	@Override
	public GraphLaunchResult launchGraph(IFile graph, String mode, ETLGraphLaunchShortcut shortcut) throws CloverRuntimeException, InterruptedException {
		// Callers get null from any subclass that does not override these four methods, so they
		// must handle a missing result.
		return null;
	}
	
	@Override
	public ConfigurationStatus runCheckConfig(IFile graphFile) throws CloverRuntimeException, InterruptedException {
		return null;
	}
	
	@Override
	public NewSimulation getEdgeDebugData(IFile graphFile, EdgeDebugOptions edgeDebugOptions, RecordReceiver receiver) throws CloverRuntimeException, InterruptedException {
		return null;
	}
	
	@Override
	public NewSimulation getViewData(IFile graphFile, ViewDataOptions viewDataOptions, RecordReceiver receiver) throws CloverRuntimeException, InterruptedException {
		return null;
	}

	@Override
	public DBConnection getDBConnection(IResource projectResource, String id, Properties connectionProperties)
			throws CloverRuntimeException {
		// Unlike the other defaults this fails loudly, so a runtime that does not override it
		// never hands out a null connection.
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void updateModel(ETLGraph etlGraph) {
	}
}
