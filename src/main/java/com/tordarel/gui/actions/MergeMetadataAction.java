/*
 * Merges metadata found in the selection through a merge wizard, in one of two variants chosen at
 * construction. With createNew false, the action needs at least one metadata among the selected
 * tree items, connectors or connector groups. Its label then switches between "Merge with..." and
 * "Merge metadata..." by the number of distinct metadata found. With createNew true, the type of
 * the first selected part decides enablement. run collects metadata and connectors from the same
 * selection, opens the wizard and adds the resulting metadata to the graph of the first selected
 * part.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.ConnectorMetadataCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.metadata.merge.MergeWizard;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class MergeMetadataAction extends EditPartSelectionAction {

	public static final String mergeActionId = "MergeMetadataActionId";

	public static final String mergeActionNewId = "MergeMetadataActionNewId";

	public static final TextResource mergeTitle = GraphEditor.getResources().createText(MergeMetadataAction.class.getSimpleName() + ".Title",
			"Merge metadata...");

	public static final TextResource mergeWithTitle = GraphEditor.getResources().createText(MergeMetadataAction.class.getSimpleName() + ".Title",
			"Merge with...");

	public static final TextResource mergeExistingTitle = GraphEditor.getResources()
			.createText(MergeMetadataAction.class.getSimpleName() + ".Title", "Merge existing");

	private static final TextResource mergeTooltip = GraphEditor.getResources().createText(MergeMetadataAction.class.getSimpleName() + ".Tooltip",
			"Merges multiple metadata into one");

	private static final TextResource mergeIconPath = GraphEditor.getResources().createText(
			MergeMetadataAction.class.getSimpleName() + ".InternalIcon", "icons/metadata-16.png");

	/**
	 * Fixed for the action's lifetime; it decides both the action id and which enablement check
	 * runs.
	 */
	private boolean createNew = false;

	/**
	 * Written only by enableForMetadata and read by updateText, so the label reflects the latest
	 * enablement check.
	 */
	private boolean singleSelection = false;
	
	public MergeMetadataAction(IWorkbenchPart part, boolean createNew) {
		super(part);
		this.createNew = createNew;
		setId(createNew ? mergeActionNewId : mergeActionId);
		setToolTipText(mergeTooltip.toString());
		setImageDescriptor(IconRegistry.getDescriptor(mergeIconPath.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(mergeIconPath.toString()));
		updateText();
	}
	
	/**
	 * Called from the constructor and again after each enablement check, because the label depends
	 * on the current selection.
	 */
	protected void updateText() {
		if (createNew) {
			setText(mergeExistingTitle.toString());
		} else {
			setText(singleSelection ? mergeWithTitle.toString() : mergeTitle.toString());
		}
	}

	protected boolean isAvailable() {
		return false;
	}
	
	@Override
	protected boolean calculateEnabled() {
		boolean enabled = false;
		if (createNew) {
			enabled = isSelectionMergeable();
		} else {
			enabled = enableForMetadata();
		}
		return enabled;
	}
		
	private boolean isSelectionMergeable() {
		if (!justMetadataOrConnectionEditPartsSelected()) {
			return false;
		}
		
		List<?> selected = getSelectedObjects();
		
		// Only the type of the first selected part is tested here.
		boolean enabled = 
				selected.get(0) instanceof MetadataTreeGroupEditPart ||
				selected.get(0) instanceof ConnectorEditPart2 || 
				selected.get(0) instanceof MetadataTreeEditPart||
				selected.get(0) instanceof ConnectorEditPart; 
		
		this.updateText();
		return enabled;		
	}
	
	private boolean enableForMetadata() {
		List<?> selected = getSelectedObjects();

		if (selected.isEmpty()) {
			return false;
		}

		// collect all metadata in the selection
		Set<GraphMetadata> selectedMetadata = collectMetadata(selected);

		if (selectedMetadata.size() == 0) { //no metadata in the selection
			return false;
		}
		
		// Counted after duplicates are removed: two connectors sharing one metadata give a set of
		// size 1, so the label becomes "Merge with...".
		singleSelection = selectedMetadata.size() == 1;
		
		// enable command when only one or multiple metadata is selected
		this.updateText();
		return true;
	}
	
	protected Set<GraphMetadata> collectMetadata(List<?> selection) {
		// A LinkedHashSet drops metadata reached twice, for example through both a tree item and a
		// connector, and keeps the order in which each was first found.
		Set<GraphMetadata> result = new LinkedHashSet<GraphMetadata>();
		for (Object selectedItem : selection) {
			if (selectedItem instanceof MetadataTreeEditPart) {
				MetadataTreeEditPart editPart = (MetadataTreeEditPart) selectedItem;
				GraphMetadata metadata = (GraphMetadata) editPart.getModel();
				result.add(metadata);
			} else if (selectedItem instanceof ConnectorEditPart2) {
				ConnectorEditPart2 editPart = (ConnectorEditPart2) selectedItem;
				// collect metadata from the children of the edit part
				result.addAll(collectMetadata(editPart.getChildren()));
			} else if (selectedItem instanceof ConnectorEditPart) {
				ConnectorEditPart editPart = (ConnectorEditPart) selectedItem;
				GraphMetadata metadata = ((Connector) editPart.getModel()).getMetadata();
				// Connectors without metadata are skipped here, but collectConnectors still
				// gathers them.
				if (metadata != null) {
					result.add(metadata);
				}
			}
		}
		return result;
	}
	
	protected Set<Connector> collectConnectors(List<?> selection) {
		Set<Connector> result = new LinkedHashSet<Connector>();
		for (Object selectedItem : selection) {
			// Only directly selected connector parts count; children of a ConnectorEditPart2 are
			// not collected here.
			if (selectedItem instanceof ConnectorEditPart) {
				ConnectorEditPart editPart = (ConnectorEditPart) selectedItem;
				result.add((Connector) editPart.getModel());
			}
		}
		return result;
	}
		
	public void run() {
		Set<GraphMetadata> graphMetadata = collectMetadata(getSelectedObjects());
		Set<Connector> connectors = collectConnectors(getSelectedObjects());
		ETLGraph graph = getSelectedGraph();
		
		MergeWizard wizard = new MergeWizard(graph, graphMetadata);

		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		if (dialog.open() == WizardDialog.OK) {
			if (wizard.getResultMetadata() != null) {
				CompoundCommand mainCmd = new CompoundCommand(mergeTitle.toString());

				AddElementCommand cmd = new AddElementCommand();
				cmd.setElement(wizard.getResultMetadata());
				cmd.setGraph(graph);
				mainCmd.add(cmd);
				
				// The result metadata is added in its own command before any connectors are
				// reassigned, so the two changes are separate undo steps.
				execute(mainCmd);
				
				// Connectors receive the result metadata only when no metadata at all was
				// collected, for example when only connectors without metadata are selected.
				// Otherwise they keep their own metadata.
				if (connectors.size() > 0 && graphMetadata.size() == 0) {
					execute(new ConnectorMetadataCommand(connectors.toArray(new Connector[connectors.size()]), wizard.getResultMetadata()));
				}
				
			}
		}
	}

	/**
	 * Gets the graph of the selected edit part.
	 *
	 * @return graph of the selected edit part
	 */
	protected ETLGraph getSelectedGraph() {
		EditPart selectedTmp = (EditPart) getSelectedObjects().get(0);
		Object model = selectedTmp.getModel();
		ETLGraph graph;
		// The first selected part's model is assumed to be an ElementBase or a TreeGroup; any
		// other model fails the cast.
		if (model instanceof ElementBase) {
			graph = ((ElementBase) model).getGraph();
		} else {
			graph = ((TreeGroup) model).getGraph();
		}
		return graph;
	}

}
