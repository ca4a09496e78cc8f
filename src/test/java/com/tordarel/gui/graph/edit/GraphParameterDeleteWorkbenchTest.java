/*
 * Checks that asking a graph parameter's edit part to delete gives different commands for a
 * parameter defined in the graph and one read from a parameter file. The file-based command
 * removes and restores every parameter of its file together. The setup puts two files in a
 * workspace project: a parameter file with two entries, and a graph that links that file and
 * defines one more parameter.
 */
package com.tordarel.gui.graph.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.junit.Test;

import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.commands.DeleteExternGraphParamtersCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.builder.ETLGraphBuilder;

/** Delete on a graph parameter of the outline, as the edit action and the delete action ask its edit part. */
public class GraphParameterDeleteWorkbenchTest {

	/**
	 * Joins the graph's parameter names with commas in model order, so a single assertion can
	 * compare the whole list.
	 */
	private static String names(ETLGraph graph) {
		List<String> names = new ArrayList<String>();
		for (GraphParameter p : graph.getGraphParameters()) names.add(p.getName().getValue());
		return String.join(",", names);
	}

	/**
	 * GEF answers a request only through installed edit policies, so the policies are created
	 * before the delete request is passed to the edit part.
	 */
	private static Command delete(GraphParameter parameter) {
		GraphParameterEditPart part = new GraphParameterEditPart(parameter);
		part.createEditPolicies();
		return part.getCommand(new Request(RequestConstants.REQ_DELETE));
	}

	@Test
	public void parameterOfAFileIsDeletedWithItsFileAndReadBackOnUndo() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("params");
		project.create(null);
		project.open(null);
		// The parameter file holds a and b, which become the graph's external parameters.
		project.getFile("params.prm").create(new ByteArrayInputStream("a=1\nb=2\n".getBytes()), true, null);
		IFile file = project.getFile("p.grf");
		file.create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Graph id=\"g\" name=\"g\"><Global><Property fileURL=\"params.prm\"/><Property id=\"GraphParameter0\" name=\"c\" value=\"3\"/>"
				+ "</Global><Phase number=\"0\"/></Graph>").getBytes()), true, null);
		ETLGraph graph = new ETLGraphBuilder().buildGraphModel(file);
		// The three parameters are a and b from the file plus c defined in the graph.
		assertEquals(3, graph.getGraphParameters().size());
		GraphParameter internal = graph.getInternGraphParameters().get(0), external = null;
		// Both a and b are external, so the loop leaves the last one it meets.
		for (GraphParameter p : graph.getGraphParameters()) if (p.isExternal()) external = p;

		assertTrue(delete(internal) instanceof DeleteElementCommand);
		Command command = delete(external);
		assertTrue(String.valueOf(command), command instanceof DeleteExternGraphParamtersCommand);
		command.execute();
		// Deleting one external parameter removes both a and b, leaving only c.
		assertEquals("c", names(graph));
		command.undo();
		assertEquals(3, graph.getGraphParameters().size());
		// The failure message shows the names read back after undo.
		assertTrue(names(graph), names(graph).contains("a") && names(graph).contains("b"));
	}
}
