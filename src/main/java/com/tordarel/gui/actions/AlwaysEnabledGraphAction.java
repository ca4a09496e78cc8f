/*
 * A metadata extraction action that is enabled whatever the selection is, and that always takes
 * the graph to work on from the editor's own model.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.metadata.ExtractWizardDescriptor;

import org.eclipse.ui.IWorkbenchPart;

public class AlwaysEnabledGraphAction extends ExtractMetadataAction2 {

	public AlwaysEnabledGraphAction(IWorkbenchPart workbenchPart, ExtractWizardDescriptor plugin) {
		super(workbenchPart, plugin, true);
	}
	
	@Override
	protected boolean calculateEnabled() {
		return true;
	}
	
	@Override
	protected ETLGraph getSelectedGraph() {
		// The workbench part must be a GraphEditor, since any other part type makes this cast
		// throw ClassCastException.
		return ((GraphEditor) getWorkbenchPart()).getModel();
	}

}
