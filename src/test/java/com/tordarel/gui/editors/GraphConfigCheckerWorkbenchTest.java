/*
 * Opens graphs in a workbench project. One test runs the configuration check on a graph whose
 * reader lacks its file URL and reads the file's problem markers until the no-engine message
 * appears. The other resolves a project-relative schema path against the graph's project URL.
 */
package com.tordarel.gui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.jface.viewers.XmlMappingCellEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.preferences.PluginPreferencesConstants;

/** The configuration check with no engine present, and a project-relative path of a graph. */
public class GraphConfigCheckerWorkbenchTest {

	private static ETLGraph open(IFile f) throws Exception {
		return WorkbenchFixture.openGraph(f).getModel();
	}

	/** The problem markers' messages once the engine part of a check has reported. */
	private static List<String> awaitEngineCheck(IFile f) throws Exception {
		List<String> messages = new ArrayList<>();
		// Rereads the file's problem markers up to 100 times, 100 ms apart, stopping once a
		// message starts with "No engine"; if none appears, the last list is returned anyway.
		for (int i = 0; i < 100 && messages.stream().noneMatch(m -> m.startsWith("No engine")); i++) {
			WorkbenchFixture.spin(100);
			messages.clear();
			// DEPTH_ZERO takes the markers on the file itself, and true includes marker subtypes
			// of PROBLEM.
			for (IMarker m : f.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) messages.add((String) m.getAttribute(IMarker.MESSAGE));
		}
		return messages;
	}

	@Test
	public void checkMarksTheMissingPropertyAndSaysOnceThatNoEngineIsPresent() throws Exception {
		IProject p = WorkbenchFixture.project("configCheck");
		// Removing the fileURL attribute leaves the reader without its required File URL.
		IFile f = WorkbenchFixture.file(p, "graph/check.grf", WorkbenchFixture.GRAPH.replace(" fileURL=\"${DATAIN_DIR}/people.txt\"", ""));
		ETLGraph graph = open(f);
		// The preference is set before the explicit check below, which runs after it.
		PluginPreferencesConstants.getStore().setValue("rootCheckGraphConfiguration", true);
		// Waiting for the editor's own check first keeps its markers from being mistaken for the
		// result of the check below.
		awaitEngineCheck(f); // the editor's own check on opening
		new GraphConfigChecker(f, graph).checkConfiguration();
		List<String> messages = awaitEngineCheck(f);
		assertTrue(messages.toString(), messages.contains("Component attribute is missing: File URL"));
		// Exactly one message mentions the engine, so running the check a second time must not add
		// a second no-engine marker.
		assertEquals(messages.toString(), 1, messages.stream().filter(m -> m.contains("engine")).count());
		assertTrue(messages.toString(), messages.contains("No engine is present: the engine's own configuration checks were not run."));
	}

	@Test
	public void projectRelativePathResolvesInsideTheProject() throws Exception {
		IProject p = WorkbenchFixture.project("relativePath");
		ETLGraph graph = open(WorkbenchFixture.file(p, "graph/g.grf", WorkbenchFixture.GRAPH));
		// the XML reader's schema path, resolved against the project's folder URL
		URL schema = XmlMappingCellEditor.toEscapedUrls(graph.getProjectURL(), "data/people.xsd")[0];
		// Compared as File objects, so the check is on the path the URL names rather than on how
		// the URL is spelled.
		assertEquals(new File(p.getLocation().toFile(), "data/people.xsd"), new File(schema.toURI()));
	}
}
