// Stand-in for the engine's EngineInitializer: engine start: records the plug-in repositories it is given and loads no engine plug-ins; running a graph is not available.
package org.aldetec.graph.runtime;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.plugin.PluginRepositoryLocation;
import org.aldetec.plugin.Plugins;

public class EngineInitializer {
	public static final String NO_ENGINE = "No engine is present: graphs cannot be run.";

	public static void initEngine(PluginRepositoryLocation[] pluginsRepositories, String configFile, String logHost) {
		Plugins.init(pluginsRepositories);
	}
	public static void forceActivateAllPlugins() {
		Plugins.activateAllPlugins();
	}
	public static void initGraph(TransformationGraph graph) throws ComponentNotReadyException {
		throw new ComponentNotReadyException(NO_ENGINE);
	}
}
