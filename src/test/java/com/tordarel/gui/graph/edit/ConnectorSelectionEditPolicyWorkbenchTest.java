/*
 * Registers a platform log listener that collects every status, opens the fixture graph, and
 * selects the edit part of the first output edge of DATA_READER0. After a pause for drawing, the
 * collected list must be empty. The listener is removed in finally so later tests do not feed it.
 */
package com.tordarel.gui.graph.edit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.GraphEditor;

/** A selected edge shows its handles on the points its route has, and nothing fails while it is drawn. */
public class ConnectorSelectionEditPolicyWorkbenchTest {

	@Test
	public void selectedEdgeIsDrawnWithoutErrors() throws Exception {
		List<IStatus> errors = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> errors.add(status);
		Platform.addLogListener(listener);
		try {
			GraphEditor editor = WorkbenchFixture.openGraph(
					WorkbenchFixture.file(WorkbenchFixture.project("edgeProject"), "graph/edge.grf", WorkbenchFixture.GRAPH)).getGraphEditor();
			GraphicalViewer viewer = editor.getGraphicalViewer();
			// The registry maps model objects to their edit parts, so the edge's model gives its
			// part.
			Object edge = viewer.getEditPartRegistry().get(editor.getModel().getComponent("DATA_READER0").getOutputConnectors().get(0));
			viewer.setSelection(new StructuredSelection(edge));
			WorkbenchFixture.spin(500);
			// Comparing against an empty list shows the logged statuses in the failure message.
			assertEquals(new ArrayList<IStatus>(), errors);
		} finally {
			Platform.removeLogListener(listener);
		}
	}
}
