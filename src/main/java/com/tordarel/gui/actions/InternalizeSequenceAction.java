/*
 * Replaces each selected external sequence with an internal instance loaded from its file. Each
 * sequence adds two commands to one shared compound command: a delete of the old element and an
 * add of its internal instance. That compound command is executed once at the end, so the whole
 * conversion undoes as one step.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.SequenceTreeEditPart;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Converts selected external sequences into internal sequences.
 * Enabled only when all selected sequences are external.
 *
 */
public class InternalizeSequenceAction extends SelectionAction {

	public final static String actionId = "InternalizeSequenceActionId";
	public final static String actionLabel = "Internalize sequence";
	public final static String actionTooltip = "Internalize sequence from external file.";
	public final static String actionIconPath = "icons/sequence-16.png";
	
	private static final TextResource commandTitle = GraphEditor
			.getResources().createText(InternalizeSequenceAction.class.getSimpleName() + ".CommandTitle",
					"Internalize sequence");
	
	private static final TextResource errorTitle = GraphEditor
			.getResources().createText(InternalizeSequenceAction.class.getSimpleName() + ".ErrorTitle",
					"Loading error");
	
	private static final TextResource loadErrorMessage = GraphEditor
			.getResources().createText(InternalizeSequenceAction.class.getSimpleName() + ".ErrorTitle",
					"The connection file could not be loaded: ");

	
	public InternalizeSequenceAction(IWorkbenchPart part) {
		super(part);
		setId(actionId);
		setText(actionLabel.toString());
		setToolTipText(actionTooltip.toString());
		setImageDescriptor(IconRegistry.getDescriptor(actionIconPath.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(actionIconPath.toString()));
	}
	
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty()) {
			return false;
		}
		for (Object o : selected) {
			// A selected part of any other type also disables the action, which lets run cast
			// every element without checks.
			if (!(o instanceof SequenceTreeEditPart) || !((GraphSequence)((SequenceTreeEditPart) o).getModel()).isExternal()) {
				return false;
			} 
		}
		return true;
	}

	@Override
	public void run() {
		List<?> selected = getSelectedObjects();
		CompoundCommand com1 = new CompoundCommand(commandTitle.toString());
		for (Object o : selected) {
			GraphSequence cref = null;
			GraphSequence oldSequence = (GraphSequence) ((SequenceTreeEditPart) o).getModel();
			try {
				// Loading the internal instance can throw; the old sequence is queued for deletion
				// only after loading succeeds.
				GraphSequence newSequence = oldSequence.getInternalInstance();

				DeleteElementCommand deleteCom = new DeleteElementCommand();
				deleteCom.setElement(oldSequence);
				com1.add(deleteCom);

				AddElementCommand addCom = new AddElementCommand();
				addCom.setElement(newSequence);
				// The internal sequence goes into the graph that owned the external one.
				addCom.setGraph(oldSequence.getGraph());
				com1.add(addCom);
			} catch (Exception e) {
				MessageDialog.openError(getWorkbenchPart().getSite().getShell(), errorTitle.toString(), loadErrorMessage.toString() + e.getMessage());
				e.printStackTrace();
				return;
			}
		}
		execute(com1);
	}
}
