/*
 * Opens the debug properties action on a selected edge and drives two nested dialogs. In the inner
 * filter editor it types an expression, confirms both dialogs, and checks that the expression is
 * stored as the edge's debug filter. The dialog handlers are set up before the action runs,
 * because running it opens the dialogs.
 */
package com.tordarel.gui.jface.dialogs;

import static org.junit.Assert.assertEquals;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.actions.EditDebugPropertiesAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;

/** The filter expression editor, opened from an edge's debug properties; its expression lands on the edge. */
public class FilterEditorDialogWorkbenchTest {

	@Test
	public void expressionTypedInTheFilterEditorIsTheEdgesDebugFilter() throws Exception {
		GraphEditor editor = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("filter"), "graph/f.grf",
				WorkbenchFixture.GRAPH)).getGraphEditor();
		Connector edge = (Connector) editor.getModel().getElement("Edge0");
		GraphicalViewer viewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
		// The edge's edit part comes from the viewer registry, and selecting it gives the
		// selection action its target.
		viewer.setSelection(new StructuredSelection(viewer.getEditPartRegistry().get(edge)));
		SelectionAction action = (SelectionAction) editor.getActionRegistry().getAction(EditDebugPropertiesAction.ACTION_ID);
		// Makes the action recompute its enablement and target from the new selection.
		action.update();
		WorkbenchFixture.onDialog(debug -> {
			// This inner handler answers the filter editor, which the Edit button of the debug
			// dialog opens.
			WorkbenchFixture.onDialog(filter -> {
				WorkbenchFixture.find(filter, StyledText.class).get(0).setText("$age > 30");
				WorkbenchFixture.press(WorkbenchFixture.button(filter, "OK"));
			});
			WorkbenchFixture.press(WorkbenchFixture.button(debug, "Edit"));
			WorkbenchFixture.press(WorkbenchFixture.button(debug, "OK"));
		});
		action.run();
		// The expression reaches the edge model only after both dialogs are confirmed.
		assertEquals("$age > 30", edge.getDebugFilterExpression().getValue());
	}
}
