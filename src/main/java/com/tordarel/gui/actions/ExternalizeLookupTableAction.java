/*
 * Turns each selected internal lookup table into a shared one stored in a file, and can also move
 * its metadata and database connection out to files. calculateEnabled admits only lookup table
 * edit parts whose model is not already external, and isEnabled also hides the action in the
 * community product edition. run takes the graph from the first selection and then opens one
 * wizard per table. Each confirmed wizard yields its own compound command, so every table is
 * undone separately and cancelling one wizard skips only that table.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ETLGraphEditPart;
import com.tordarel.gui.graph.edit.LookupTableEditPart;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Converts selected lookup tables into shared lookup table 
 *  Note: not available in community version
 *  
 */
public class ExternalizeLookupTableAction extends SelectionAction {

	public final static String actionId = "ExternalizeLookupTableActionId";

	public final static String actionLabel = "Externalize lookup table";

	public final static String actionTooltip = "Externalize lookup table to external file.";

	public final static String actionIconPath = "icons/lookup-external-16.png";

	private static final TextResource commandTitle = GraphEditor.getResources().createText(ExternalizeLookupTableAction.class.getSimpleName() + ".CommandTitle",
			"Externalize lookup table");
	
	public ExternalizeLookupTableAction(IWorkbenchPart part) {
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
		// One edit part of another type, or one already external table, anywhere in the selection
		// disables the whole action, which lets run cast every element to LookupTableEditPart.
		for (Object o : selected) {
			if (!(o instanceof LookupTableEditPart)) {
				return false;
			} else {
				Object o2 = ((LookupTableEditPart) o).getModel();
				if (o2 instanceof ExternalLookupTable) {
					return false;
				}
			} 
		}
		return true;
	}

	@Override
	public void run() {
		List<?> selected = getSelectedObjects();
		EditPart sel = (EditPart) selected.get(0);
		
		ETLGraph graph;
		if (sel instanceof LookupTableEditPart) {
			graph = ((LookupTableEditPart) sel).getLookupTable().getGraph();
		} else {
			graph = ((ETLGraphEditPart) sel).getGraph();
		}

		StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
		
		for (int i = 0; i < selected.size(); i++) {
			LookupTable lookup = (LookupTable) ((LookupTableEditPart) selected.get(i)).getModel();

			// The metadata and the connection are looked up before the wizard opens: the metadata
			// by the id stored in the lookup's metadata property, the connection from the lookup
			// itself. The replacements below reuse their ids.
			GraphMetadata metadata = graph.getMetadata(((ExString) lookup.getPropertyValue(AbstractLookupTable.METADATA_PROPERTY)).getValue());
			Connection conn = lookup.getConnection();
			ExternalizeLookupTableWizard wizard = new ExternalizeLookupTableWizard(project, graph);
			wizard.setLookup(lookup);
			WizardDialog dialog = new WizardDialog(getWorkbenchPart().getSite().getShell(), wizard);
			dialog.create();
			if (dialog.open() == WizardDialog.OK) {

				CompoundCommand com1 = new CompoundCommand(commandTitle.toString());

				DeleteElementCommand deleteCom = new DeleteElementCommand();
				// The wizard's properties are applied to the lookup model directly, not through a
				// command, before the lookup is queued for deletion.
				lookup.setPropertiesFromProperties(wizard.getLookupProperties());
				deleteCom.setElement(lookup);
				com1.add(deleteCom);

				ICommonResource resource = ResourceUtil.getResource(graph, wizard.getLookupFilePath());
				// The file chosen in the wizard is resolved to a resource and turned into a
				// project-relative path. The shared table stores that path together with the old
				// table's id, so references to the table by id still match.
				String infPath = ResourceUtil.toProjectPath(graph, resource).toString();
				LookupTable sharedLookupTable = LookupTableRegistry.createSharedLookupTable(lookup.getId(), infPath);

				AddElementCommand addCom = new AddElementCommand();
				addCom.setElement(sharedLookupTable);
				addCom.setGraph(graph);
				com1.add(addCom);

				// When the wizard gives a metadata path, the metadata is deleted and re-added as
				// an element with the same id that refers to that path; when the path is null, the
				// metadata stays as it is.
				if (wizard.getMetadataPath() != null) {
					DeleteElementCommand delMetadata = new DeleteElementCommand();
					delMetadata.setElement(metadata);
					com1.add(delMetadata);
					AddElementCommand addMetadata = new AddElementCommand();
					addMetadata.setElement(new GraphMetadata(metadata.getId(), new ExString(wizard.getMetadataPath())));
					addMetadata.setGraph(graph);
					com1.add(addMetadata);
				}

				// The connection follows the same rule: with a path, it becomes a DBConnection
				// with the same id that refers to the chosen file.
				if (wizard.getConnectionPath() != null) {
					DeleteElementCommand delConnection = new DeleteElementCommand();
					delConnection.setElement(conn);
					com1.add(delConnection);

					AddElementCommand addConnection = new AddElementCommand();
					addConnection.setElement(new DBConnection(conn.getId(), new ExString(wizard.getConnectionPath())));
					addConnection.setGraph(graph);
					com1.add(addConnection);
				}

				execute(com1);
			}
		}
	}
	
	@Override
	public boolean isEnabled() {
		// Enablement also requires a product that is not the community edition; this check runs on
		// every query instead of being cached by calculateEnabled.
		return super.isEnabled() && !ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct());
	}
}
