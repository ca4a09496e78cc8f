/*
 * Launches a graph file through ETLGraphLaunchShortcut and reads the console of the single process
 * it starts. launchAndReadConsole removes earlier launches and then polls for up to a minute. It
 * waits for one terminated launch whose console holds the "No graph engine" answer, and checks the
 * launch mode and the exit value. The first test then edits and saves the launch configuration
 * that was created, and expects the next run to print its parameter file, log level, verbose flag
 * and parameters. The second test launches in debug mode from a plain workspace project and
 * expects no parameters.
 */
package com.tordarel.gui.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.launching.ui.ETLGraphLaunchShortcut;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.console.TextConsole;
import org.junit.Test;

/** Run As / Debug As > Graph: the graph launch delegate runs the engine's run-graph entry point; its answer is in the console. */
public class GraphLaunchDelegateWorkbenchTest {

	/**
	 * Graph g1 is named first, has one parameter WHO=world and one empty phase. The console line
	 * is expected to quote this id and name.
	 */
	private static final String GRAPH = "<?xml version='1.0' encoding='UTF-8'?><Graph id='g1' name='first'><Global>"
			+ "<Property id='GraphParameter0' name='WHO' value='world'/></Global><Phase number='0'/></Graph>";

	private static IFile graph(IProject project) throws Exception {
		// Each project gets params.prm, so the saved configuration can point at it and its
		// FROM_FILE=yes line can appear in the console.
		WorkbenchFixture.file(project, "params.prm", "FROM_FILE=yes\n");
		return WorkbenchFixture.file(project, "graph/g1.grf", GRAPH);
	}

	/** Launches the graph through the shortcut and returns the console text of the engine's process once it has ended. */
	private static String launchAndReadConsole(IFile graph, String mode) throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Removing earlier launches makes the length check below refer to this launch alone.
		// Otherwise a terminated launch from the previous run would satisfy the poll at once.
		manager.removeLaunches(manager.getLaunches());
		new ETLGraphLaunchShortcut().launch(new StructuredSelection(graph), mode);
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			ILaunch[] launches = manager.getLaunches();
			// The console is read only when there is exactly one launch, it has terminated and it
			// owns one process.
			if (launches.length == 1 && launches[0].isTerminated() && launches[0].getProcesses().length == 1) {
				String text = ((TextConsole) DebugUITools.getConsole(launches[0].getProcesses()[0])).getDocument().get();
				// Earlier reads may hold only part of the output, so polling continues until the
				// engine's answer is present.
				if (text.contains("No graph engine")) {
					assertEquals(mode, launches[0].getLaunchMode());
					// An exit value of 1 goes with the "No graph engine" answer.
					assertEquals(1, launches[0].getProcesses()[0].getExitValue());
					// the engine's answer is on stderr, the graph's lines on stdout: the console may show either first
					WorkbenchFixture.spin(1000);
					return ((TextConsole) DebugUITools.getConsole(launches[0].getProcesses()[0])).getDocument().get();
				}
			}
			WorkbenchFixture.spin(50);
		}
		// After 60 seconds, the failure message reports how many launches exist and, for the first
		// one, its process count and terminated flag, so it shows how far the launch got.
		ILaunch[] launches = manager.getLaunches();
		throw new AssertionError("the engine's answer did not reach the console: " + launches.length + " launches"
				+ (launches.length == 0 ? "" : ", processes " + launches[0].getProcesses().length + ", terminated " + launches[0].isTerminated()));
	}

	@Test
	public void graphRunsInTheEngineWithTheParametersAndOptionsOfItsConfiguration() throws Exception {
		IFile graph = graph(WorkbenchFixture.project("launched"));
		String first = launchAndReadConsole(graph, ILaunchManager.RUN_MODE);
		assertTrue(first, first.contains(graph.getLocation().toOSString() + " (id \"g1\", name \"first\")"));
		assertTrue(first, first.contains("No graph engine is present: the graph was not run."));

		// the shortcut's configuration, as the Main and Parameters tabs save it, is read by the next launch
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunches()[0].getLaunchConfiguration().getWorkingCopy();
		// This replaces WHO=world with WHO=moon. Together with the parameter file, DEBUG log level
		// and verbose flag, it should produce "Options: -cfg <path> -loglevel DEBUG -v" and both
		// indented parameter lines.
		wc.setAttribute("com.tordarel.gui.launching.GRAPH_PROPERTIES_ATTR", Collections.singletonMap("WHO", "moon"));
		wc.setAttribute("com.tordarel.gui.launching.PARAMETER_FILE_ATTR", graph.getProject().getFile("params.prm").getLocation().toOSString());
		wc.setAttribute("com.tordarel.gui.launching.LOGLEVEL_ATTR", "DEBUG");
		wc.setAttribute("com.tordarel.gui.launching.VERBOSE_ATTR", true);
		wc.doSave();
		String second = launchAndReadConsole(graph, ILaunchManager.RUN_MODE);
		assertTrue(second, second.contains("Options: -cfg " + graph.getProject().getFile("params.prm").getLocation().toOSString() + " -loglevel DEBUG -v"));
		assertTrue(second, second.contains("  FROM_FILE=yes\n") && second.contains("  WHO=moon\n"));
	}

	@Test
	public void graphOfAProjectWithoutTheNatureIsDebuggedTheSameWay() throws Exception {
		// The project is created directly through the workspace root instead of through the
		// fixture, and opened before files are added to it.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		plain.create(null);
		plain.open(null);
		IFile graph = graph(plain);
		String text = launchAndReadConsole(graph, ILaunchManager.DEBUG_MODE);
		assertTrue(text, text.contains(graph.getLocation().toOSString() + " (id \"g1\", name \"first\")"));
		// params.prm exists here too, but no configuration points at it, so no parameters are
		// expected.
		assertTrue(text, text.contains("Parameters: none"));
	}
}
