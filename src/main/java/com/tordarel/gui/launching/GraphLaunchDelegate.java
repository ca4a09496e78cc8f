package com.tordarel.gui.launching;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.launching.vmargs.VmArgsRegistry;
import com.tordarel.gui.preferences.PluginPreferencesConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Launch delegate of the graph launch configuration type: turns what the Main, Parameters and Arguments tabs save
 * into the engine's command line, runs the engine's run-graph entry point in a Java process on the engine's class
 * path (its output goes to the console) and refreshes the graph's project when the process ends. Debug mode runs
 * the same way.
 */
public class GraphLaunchDelegate extends LaunchConfigurationDelegate {

	/** The engine's run-graph entry point. */
	public static final String ENGINE_MAIN_CLASS = "org.aldetec.main.RunGraph";

	/**
	 * Keys are this prefix plus a name, e.g. "com.tordarel.gui.launching.HEAPSIZE_ATTR"; they have
	 * to match the keys the tabs save.
	 */
	private static final String ATTR = "com.tordarel.gui.launching.";

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""));
		// The main type attribute holds the graph's path within the project.
		IFile graph = project.getFile(config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""));
		if (!graph.exists()) {
			abort("Graph " + graph.getFullPath() + " does not exist.", null);
		}
		VMRunnerConfiguration runConfig = new VMRunnerConfiguration(ENGINE_MAIN_CLASS, getEngineClassPath(config));
		runConfig.setProgramArguments(getEngineArguments(config, graph).toArray(new String[0]));
		runConfig.setVMArguments(getEngineVMArguments(config).toArray(new String[0]));
		runConfig.setEnvironment(DebugPlugin.getDefault().getLaunchManager().getEnvironment(config));
		runConfig.setWorkingDirectory(project.getLocation().toOSString());
		// Registered before the run, so a process that ends at once still triggers the refresh.
		refreshWhenTerminated(launch, project);
		// the JRE tab's choice, or the project's; a project that is not a Java project runs on the default JRE
		IVMInstall vm = project.hasNature(JavaCore.NATURE_ID) ? JavaRuntime.computeVMInstall(config) : JavaRuntime.getDefaultVMInstall();
		// Always the run-mode runner, whatever mode the launch has.
		vm.getVMRunner(ILaunchManager.RUN_MODE).run(runConfig, launch, monitor);
	}

	/** The engine's command line: the options the Main tab saves, the parameter overrides, the program arguments and the graph file. */
	private static List<String> getEngineArguments(ILaunchConfiguration config, IFile graph) throws CoreException {
		List<String> args = new ArrayList<String>();
		addOption(args, "-cfg", config.getAttribute(ATTR + "PARAMETER_FILE_ATTR", ""));
		// The default -1 leaves the option out; 0 or more is passed on, e.g. "-tracking 2000".
		int tracking = config.getAttribute(ATTR + "TRACKING_ATTR", -1);
		addOption(args, "-tracking", tracking < 0 ? "" : String.valueOf(tracking));
		addOption(args, "-pass", config.getAttribute(ATTR + "PASSWORD_ATTR", ""));
		int loggingPort = PluginPreferencesConstants.getLoggingPort();
		// Logging is on by default but is left out unless the port preference is positive, e.g.
		// 4445 gives "-loghost localhost:4445".
		if (config.getAttribute(ATTR + "LOGGING", true) && loggingPort > 0) {
			addOption(args, "-loghost", "localhost:" + loggingPort);
		}
		addOption(args, "-loglevel", config.getAttribute(ATTR + "LOGLEVEL_ATTR", ""));
		addFlag(args, "-v", config.getAttribute(ATTR + "VERBOSE_ATTR", false));
		addFlag(args, "-info", config.getAttribute(ATTR + "INFO_ATTR", false));
		addFlag(args, "-skipcheckconfig", config.getAttribute(ATTR + "SKIP_CHECK_CONFIG_ATTR", false));
		addFlag(args, "-server", config.getAttribute(ATTR + "SERVER_ATTR", false));
		addFlag(args, "-noJMX", config.getAttribute(ATTR + "NOJMX_ATTR", false));
		Map<String, String> overrides = config.getAttribute(ATTR + "GRAPH_PROPERTIES_ATTR", Collections.<String, String>emptyMap());
		for (Map.Entry<String, String> override : overrides.entrySet()) {
			// One argument per override, e.g. key DATA with value in gives "-P:DATA=in".
			args.add("-P:" + override.getKey() + "=" + override.getValue());
		}
		// Split by the launching framework's quoting rules and placed after the options, so the
		// graph file stays the last argument.
		Collections.addAll(args, new ExecutionArguments("", config.getAttribute(
				IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "")).getProgramArgumentsArray());
		args.add(graph.getLocation().toOSString());
		return args;
	}

	private static void addOption(List<String> args, String option, String value) {
		// A null or empty value adds neither the option nor a value.
		if (value != null && value.length() > 0) {
			args.add(option);
			args.add(value);
		}
	}

	private static void addFlag(List<String> args, String flag, boolean set) {
		if (set) {
			args.add(flag);
		}
	}

	/** The heap size of the Main tab, the VM arguments of the Arguments tab and those of the vmargs registry. */
	private static List<String> getEngineVMArguments(ILaunchConfiguration config) throws CoreException {
		List<String> vmArgs = new ArrayList<String>();
		int heapSize = config.getAttribute(ATTR + "HEAPSIZE_ATTR", 0);
		// 0, the default, leaves the heap size to the JVM; 512 gives "-Xmx512m".
		if (heapSize > 0) {
			vmArgs.add("-Xmx" + heapSize + "m");
		}
		Collections.addAll(vmArgs, new ExecutionArguments(config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""), "").getVMArgumentsArray());
		for (Iterator<String> it = VmArgsRegistry.collectVmArgs(); it.hasNext();) {
			vmArgs.add(it.next());
		}
		return vmArgs;
	}

	/**
	 * The default engine is the plug-in's own code (which holds the engine's classes) with the jars of its engine
	 * location; another engine is its path with the jars of its lib folder.
	 */
	private static String[] getEngineClassPath(ILaunchConfiguration config) throws CoreException {
		List<String> classPath = new ArrayList<String>();
		try {
			File engineLib;
			if (config.getAttribute(ATTR + "DEFAULT_ENGINE_ATTR", true)) {
				classPath.add(FileLocator.getBundleFile(GuiPlugin.getDefault().getBundle()).getAbsolutePath());
				engineLib = new File(PluginPreferencesConstants.getCloverEngineLocation());
			} else {
				File engine = new File(config.getAttribute(ATTR + "ENGINE_PATH_ATTR", ""));
				classPath.add(engine.getAbsolutePath());
				engineLib = new File(engine, "lib");
			}
			// listFiles gives null when the lib folder is missing, and then the class path holds
			// only the engine path. The jar order follows listFiles, which sets no order.
			File[] jars = engineLib.listFiles((dir, name) -> name.endsWith(".jar"));
			for (int i = 0; jars != null && i < jars.length; i++) {
				classPath.add(jars[i].getAbsolutePath());
			}
		} catch (IOException e) {
			// A bundle file or engine location that cannot be found ends the launch with a
			// CoreException.
			abort("Cannot find the engine: " + e.getMessage(), e);
		}
		return classPath.toArray(new String[classPath.size()]);
	}

	private static void abort(String message, Throwable cause) throws CoreException {
		// The ERROR status carries the message and the cause to the launch framework.
		throw new CoreException(new Status(IStatus.ERROR, GuiPlugin.getID(), message, cause));
	}

	/** Refreshes the project (ProjectRefreshJob) once the engine's process has ended. */
	private static void refreshWhenTerminated(final ILaunch launch, final IProject project) {
		DebugPlugin.getDefault().addDebugEventListener(new IDebugEventSetListener() {
			@Override
			public void handleDebugEvents(DebugEvent[] events) {
				// Every debug event of the workbench arrives here; only the end of a process of
				// this launch counts.
				for (DebugEvent event : events) {
					if (event.getKind() == DebugEvent.TERMINATE && event.getSource() instanceof IProcess
							&& ((IProcess) event.getSource()).getLaunch() == launch) {
						// Removed at the first match, so the listener does not outlive the launch.
						DebugPlugin.getDefault().removeDebugEventListener(this);
						new ProjectRefreshJob("Refreshing " + project.getName(), project).schedule();
					}
				}
			}
		});
	}
}
