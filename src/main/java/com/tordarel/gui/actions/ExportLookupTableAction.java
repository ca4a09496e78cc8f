/*
 * Opens an export wizard for each selected internal lookup table, passing the owning graph and its
 * project to the wizard. calculateEnabled allows only a non-empty selection in which every item is
 * a lookup-table edit part with a non-external model. isEnabled adds a license check on top of
 * that.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.graph.edit.ETLGraphEditPart;
import com.tordarel.gui.graph.edit.LookupTableEditPart;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

public class ExportLookupTableAction extends SelectionAction {

	public final static String actionId = "ExportLookupTableActionId";
    public final static String exportText = "Export lookup table";
    public final static String exportTooltip = "Export lookup table to external file.";
    public final static String exportIconPath = "icons/lookup-external-16.png";

	public ExportLookupTableAction(IWorkbenchPart part) {
		super(part);
		setId(actionId);
		setText(exportText.toString());
		setToolTipText(exportTooltip.toString());
		setImageDescriptor(IconRegistry.getDescriptor(exportIconPath.toString()));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(exportIconPath.toString()));
	}
	
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty()) {
			return false;
		}

		// The first item that is not a lookup-table edit part, or whose table is external,
		// disables the action.
		for (Object o : selected) {
			if (o instanceof LookupTableEditPart) {
				Object o2 = ((LookupTableEditPart) o).getModel();
				if (o2 instanceof ExternalLookupTable) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	public void run() {

		List<?> selected = getSelectedObjects();

		// The graph is taken from the first selected part only and is used for every wizard opened
		// in the loop below.
		EditPart sel = (EditPart) selected.get(0);
		ETLGraph graph;

		if (sel instanceof LookupTableEditPart) {
			graph = ((LookupTableEditPart) sel).getLookupTable().getGraph();
		} else {
			graph = ((ETLGraphEditPart) sel).getGraph();
		}

		// The graph container's project is wrapped as a selection so each wizard starts in that
		// project.
		StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
		// Each selected table gets its own modal wizard dialog, so the dialogs appear one after
		// another.
		for (int i = 0; i < selected.size(); i++) {
			LookupTable lookup = (LookupTable) ((LookupTableEditPart) selected.get(i)).getModel();
			ExportLookupTableWizard wizard = new ExportLookupTableWizard(project, graph);
			wizard.setLookupTable(lookup);
			WizardDialog dialog = new WizardDialog(getWorkbenchPart().getSite().getShell(), wizard);
			dialog.create();
			dialog.open();
		}
	}
	
    /**
     * Both conditions must hold: the selection check from SelectionAction, and the license manager
     * not reporting the community edition for the product.
     */
    @Override
    public boolean isEnabled() {
    	return super.isEnabled() && !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct());
    }

}
