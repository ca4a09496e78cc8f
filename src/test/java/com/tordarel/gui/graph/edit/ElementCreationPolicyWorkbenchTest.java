/*
 * Opens the fixture graph and takes the edit-part viewer behind its outline tree. It asks each
 * top-level outline part for its command for a plain add request and checks the command types of
 * three groups. It then selects the parameters group and runs the action registered under
 * ModeAction.internalModeId with the outline as its selection provider. A queued pressFinish
 * completes the wizard the action opens, and the test checks that one parameter is added and that
 * undo removes it.
 */
package com.tordarel.gui.graph.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.actions.ModeAction;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;

/** Through the outline: the groups' add commands take the plain add request; a parameter is added. */
public class ElementCreationPolicyWorkbenchTest {

	@Test
	public void outlineGroupsAnswerTheAddRequestAndAParameterIsAdded() throws Exception {
		GraphEditor editor = WorkbenchFixture.openGraph(
				WorkbenchFixture.file(WorkbenchFixture.project("outlineProject"), "graph/outline.grf", WorkbenchFixture.GRAPH)).getGraphEditor();
		ETLGraph graph = editor.getModel();
		// The first tree item's data is an edit part, and its viewer is the outline's viewer.
		EditPartViewer outline = ((EditPart) find(editor.getOutlinePage().getControl(), Tree.class).getItem(0).getData()).getViewer();
		Map<Class<?>, Command> commands = new HashMap<Class<?>, Command>();
		EditPart parameters = null;
		for (Object child : outline.getContents().getChildren()) {
			// Commands are keyed by part class, so when two children share a class only the last
			// one's command is kept.
			commands.put(child.getClass(), ((EditPart) child).getCommand(new Request(RequestConstants.REQ_ADD)));
			if (child instanceof GraphEditPart2) parameters = (EditPart) child;
		}
		assertTrue(commands.get(GraphEditPart2.class) instanceof AddElementCommand);
		assertTrue(commands.get(SequenceGroupEditPart.class) instanceof AddElementCommand);
		assertTrue(commands.get(ConnectionGroupEditPart.class) instanceof AddConnectionCommand);

		int count = graph.getGraphParameters().size();
		SelectionAction create = (SelectionAction) editor.getActionRegistry().getAction(ModeAction.internalModeId);
		outline.setSelection(new StructuredSelection(parameters));
		// The action is pointed at the outline and updated, so its enablement follows the
		// parameters group just selected.
		create.setSelectionProvider(outline);
		create.update();
		// Queued before run so it runs inside the event loop of the wizard that run opens; without
		// it run would not return.
		Display.getCurrent().asyncExec(ElementCreationPolicyWorkbenchTest::pressFinish);
		create.run();
		assertEquals(count + 1, graph.getGraphParameters().size());
		// Undo removing the parameter shows the add went through the editor's command stack.
		editor.getCommandStack().undo();
		assertEquals(count, graph.getGraphParameters().size());
	}

	private static void pressFinish() {
		for (Shell shell : Display.getCurrent().getShells()) {
			// JFace windows store themselves as their shell's data, which is how the wizard's
			// shell is told apart from other shells.
			if (shell.getData() instanceof WizardDialog) {
				findButton(shell, "Finish").notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	private static Button findButton(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			// Mnemonic "&" characters are removed before comparing, so "Finish" matches "&Finish".
			Button found = c instanceof Button && ((Button) c).getText().replace("&", "").equals(text) ? (Button) c
					: c instanceof Composite ? findButton((Composite) c, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Control control, Class<T> type) {
		// isInstance is checked first, so the unchecked cast holds.
		if (type.isInstance(control)) return (T) control;
		if (control instanceof Composite) for (Control c : ((Composite) control).getChildren()) {
			T found = find(c, type);
			if (found != null) return found;
		}
		return null;
	}
}
