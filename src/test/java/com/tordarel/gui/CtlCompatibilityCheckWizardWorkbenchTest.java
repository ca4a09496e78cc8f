/*
 * Drives the CTL compatibility check wizard inside a running workbench and then checks its
 * markers. Both graphs get the same CTL2 reformat node reading $in.name. In one graph the record
 * is renamed to "in", so that name clashes with the port. Only that graph may carry a marker:
 * exactly one, whose message mentions $in.in.<field>. The other graph must have none.
 */
package com.tordarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

import com.tordarel.gui.actions.CTLCompatibilityCheckAction;
import com.tordarel.gui.utils.CompatibilityMarkers;

/** The CTL compatibility check wizard marks the graph whose CTL2 reads a record named like a port. */
public class CtlCompatibilityCheckWizardWorkbenchTest {

	@Test
	public void checkMarksOnlyTheIncompatibleGraph() throws Exception {
		IProject p = WorkbenchFixture.project("ctlCheck");
		// The '&#10;' entity puts a newline after the //#CTL2 header inside the attribute.
		String reformat = "<Node id=\"REFORMAT0\" type=\"REFORMAT\" transform=\"//#CTL2&#10;function integer transform() { $out.0.name = $in.name ; return ALL; }\"/>\n";
		// Renaming the record from person to in makes $in.name clash; the reformat node is
		// inserted before the trash node.
		IFile clash = WorkbenchFixture.file(p, "graph/clash.grf", WorkbenchFixture.GRAPH.replace("name=\"person\"", "name=\"in\"")
				.replace("<Node id=\"TRASH0\"", reformat + "<Node id=\"TRASH0\""));
		IFile plain = WorkbenchFixture.file(p, "graph/plain.grf", WorkbenchFixture.GRAPH.replace("<Node id=\"TRASH0\"", reformat + "<Node id=\"TRASH0\""));
		// The driver is queued before the action runs, because the wizard's open blocks until it
		// is finished.
		WorkbenchFixture.onDialog(s -> {
			// Three Next presses reach the project table. Setting the check state sends no event,
			// so a check Selection event is sent by hand.
			for (int page = 0; page < 3; page++) WorkbenchFixture.press(WorkbenchFixture.button(s, "Next >"));
			Table projects = WorkbenchFixture.find(s, Table.class).get(0); // the user ticks the project
			Event tick = new Event();
			tick.detail = SWT.CHECK;
			for (TableItem item : projects.getItems()) item.setChecked(item.getText().equals("ctlCheck"));
			projects.notifyListeners(SWT.Selection, tick);
			WorkbenchFixture.press(WorkbenchFixture.button(s, "Next >"));
			// Gives the check about a second on the event loop before Finish is pressed.
			WorkbenchFixture.spin(1000);
			WorkbenchFixture.press(WorkbenchFixture.button(s, "Finish"));
		});
		WorkbenchFixture.shell().forceActive(); // as when the menu is used
		WorkbenchFixture.spin(200);
		new CTLCompatibilityCheckAction().run();
		IMarker[] markers = clash.findMarkers(CompatibilityMarkers.COMPATIBILITY_MARKER_ID, true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertTrue(String.valueOf(markers[0].getAttribute(IMarker.MESSAGE)), markers[0].getAttribute(IMarker.MESSAGE, "").contains("$in.in.<field>"));
		assertEquals(0, plain.findMarkers(CompatibilityMarkers.COMPATIBILITY_MARKER_ID, true, IResource.DEPTH_ZERO).length);
	}
}
