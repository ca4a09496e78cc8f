package com.tordarel.gui;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds the given metadata as a new metadata of the graph edited in the given part.
 */
public class CreateMetadataAction extends SelectionAction {

	private GraphMetadata metadata;

	public CreateMetadataAction(IWorkbenchPart part, GraphMetadata metadata) {
		super(part);
		this.metadata = metadata;
	}

	/**
	 * Enabled when there is metadata to add and the part edits a graph.
	 */
	@Override
	protected boolean calculateEnabled() {
		return metadata != null && getWorkbenchPart() instanceof GraphEditor;
	}

	@Override
	public void run() {
		AddElementCommand addCmd = new AddElementCommand();
		addCmd.setElement(metadata);
		// The cast holds only while calculateEnabled is true. The same metadata instance is added
		// on every run.
		addCmd.setGraph(((GraphEditor) getWorkbenchPart()).getModel());
		// The command goes through the part's command stack, so the addition can be undone.
		execute(addCmd);
	}
}
