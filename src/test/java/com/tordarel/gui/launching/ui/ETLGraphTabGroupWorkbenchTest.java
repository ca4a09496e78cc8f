/*
 * Drives the tab group of the graph launch configuration type without opening the launch dialog.
 * Tabs are created, their controls are built on a throwaway shell, and initializeFrom, isValid and
 * performApply are called on an unsaved working copy. The first test types into the Main tab's
 * text fields, checks validation and the saved attributes, and checks that the Parameters tab
 * writes back what it read. The second test expects applying the Main tab to a bare configuration
 * to set the default-engine flag. The third expects Search... to open a RestrictedFileDialog whose
 * OK button starts disabled.
 */
package com.tordarel.gui.launching.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.wizard.RestrictedFileDialog;

/** The graph launch configuration's Main and Parameters tabs save what is typed and read it back. */
public class ETLGraphTabGroupWorkbenchTest {

	@Test
	public void mainAndParameterTabsSaveWhatIsTyped() throws Exception {
		// Puts a graph at graph/p.grf with a COUNT parameter, so the project and graph path typed
		// later refer to a real file.
		WorkbenchFixture.file(WorkbenchFixture.project("launchTabs"), "graph/p.grf", WorkbenchFixture.GRAPH.replace("</Global>",
				"<Property id=\"GraphParameter0\" name=\"COUNT\" value=\"1\"/>\n</Global>"));
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.tordarel.gui.launching.ETLGraphLaunchConfigurationType").newInstance(null, "p");
		ETLGraphTabGroup group = new ETLGraphTabGroup();
		// createTabs must run before getTabs. The tests use index 0 as the Main tab and index 1 as
		// the Parameters tab.
		group.createTabs(null, "run");
		ILaunchConfigurationTab main = group.getTabs()[0], parameters = group.getTabs()[1];
		Shell shell = new Shell(WorkbenchFixture.shell());
		try {
			main.createControl(shell);
			parameters.createControl(shell);
			group.setDefaults(config);
			main.initializeFrom(config);
			// After setDefaults and initializeFrom no graph is set yet, so the tab must report
			// itself invalid.
			assertFalse("no graph yet", main.isValid(config));
			// Fields are taken by position among all Text widgets in the shared shell: 0 is the
			// project, 1 the graph and 3 the tracking field, and 2 is left alone. This order
			// relies on the Main tab's controls being created first.
			Text project = WorkbenchFixture.find(shell, Text.class).get(0), graph = WorkbenchFixture.find(shell, Text.class).get(1),
					tracking = WorkbenchFixture.find(shell, Text.class).get(3);
			project.setText("launchTabs");
			graph.setText("graph/p.grf");
			tracking.setText("often");
			// "often" is not a number, so the tab stays invalid. "5" then makes it valid and is
			// stored as the integer 5.
			assertFalse(main.isValid(config));
			tracking.setText("5");
			assertTrue(main.getErrorMessage(), main.isValid(config));
			main.performApply(config);
			assertEquals("launchTabs", config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""));
			assertEquals("graph/p.grf", config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""));
			assertEquals(5, config.getAttribute("com.tordarel.gui.launching.TRACKING_ATTR", 0));

			// The map is set only for initializeFrom to read. Clearing it before performApply
			// shows that the tab writes its own {COUNT=7} back, rather than leaving the attribute
			// alone.
			config.setAttribute("com.tordarel.gui.launching.GRAPH_PROPERTIES_ATTR", Collections.singletonMap("COUNT", "7"));
			parameters.initializeFrom(config);
			config.setAttribute("com.tordarel.gui.launching.GRAPH_PROPERTIES_ATTR", Collections.<String, String> emptyMap());
			parameters.performApply(config);
			assertEquals(Collections.singletonMap("COUNT", "7"), config.getAttribute("com.tordarel.gui.launching.GRAPH_PROPERTIES_ATTR",
					Collections.<String, String> emptyMap()));
		} finally {
			group.dispose();
			shell.dispose();
		}
	}

	/** A configuration saved without the default-engine flag keeps the default engine when its Main tab is applied. */
	@Test
	public void configWithoutEngineFlagKeepsDefaultEngine() throws Exception {
		// The configuration gets no attributes and no setDefaults call, so the Main tab sees it
		// without DEFAULT_ENGINE_ATTR.
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.tordarel.gui.launching.ETLGraphLaunchConfigurationType").newInstance(null, "noFlag");
		ETLGraphTabGroup group = new ETLGraphTabGroup();
		group.createTabs(null, "run");
		Shell shell = new Shell(WorkbenchFixture.shell());
		try {
			group.getTabs()[0].createControl(shell);
			group.getTabs()[0].initializeFrom(config);
			group.getTabs()[0].performApply(config);
			// The default here is false, so the assertion passes only if performApply wrote true.
			assertTrue(config.getAttribute("com.tordarel.gui.launching.DEFAULT_ENGINE_ATTR", false));
		} finally {
			group.dispose();
			shell.dispose();
		}
	}

	@Test
	public void graphSearchOpensOverATextEditorWithOkOffTillAFileIsPicked() throws Exception {
		// A text file is opened in an editor first, so a text editor is the active editor when
		// Search... is pressed.
		WorkbenchFixture.open(WorkbenchFixture.file(WorkbenchFixture.project("launchTabs"), "notes.txt", "text"));
		ETLGraphTabGroup group = new ETLGraphTabGroup();
		group.createTabs(null, "run");
		Shell shell = new Shell(WorkbenchFixture.shell());
		try {
			group.getTabs()[0].createControl(shell);
			// Starts as true, so the assertion fails if the handler never ran.
			boolean[] ok = { true };
			// Registered before the press, because pressing opens the dialog. The handler records
			// whether OK is enabled and closes the dialog so the press can return.
			WorkbenchFixture.onShell(RestrictedFileDialog.class, s -> { ok[0] = WorkbenchFixture.button(s, "OK").isEnabled(); s.close(); });
			WorkbenchFixture.press(WorkbenchFixture.button(shell, "Search..."));
			assertFalse("no file picked yet", ok[0]);
		} finally {
			group.dispose();
			shell.dispose();
		}
	}
}
