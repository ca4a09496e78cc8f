package com.tordarel.gui.actions;

import com.tordarel.commons.Assert;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.commands.DeleteExternGraphParamtersCommand;
import com.tordarel.gui.commands.RemoveConnectorMetadataCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.OutlinePage;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.ContainerEditPart;
import com.tordarel.gui.graph.edit.GraphParameterExternTreeGroupEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.TreeGroup;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Class extending standard delete action, which can set proper graph editor to
 *  modify and restore structure view during deleting more nodes. This reduce
 *  multiply updating of structure view during deleting.
 *
 */
public class DeleteElementsAction extends SelectionAction {

	/**
	 * Constructor for DeleteElementsAction.
	 * @param part  workbench part
	 */
	public DeleteElementsAction(IWorkbenchPart part) {
		super(part);
		// Enablement is recomputed on every selection change rather than lazily.
		setLazyEnablementCalculation(false);
	}
	
	/**
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#init()
	 */
	protected void init() {
		super.init();
		setText(GEFMessages.DeleteAction_Label);
		setToolTipText(GEFMessages.DeleteAction_Tooltip);
		setId(ActionFactory.DELETE.getId());
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(
			sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(
			sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		setEnabled(false);
	}
	
	/**
	 * @param objects  objects to delete
	 * @return a Command to perform the deletion
	 */
	public static Command createDeleteCommand(final List<?> objects) {
		// Null means there is nothing to delete; only EditPart selections are handled.
		if (objects.isEmpty()) return null;
		if (!(objects.get(0) instanceof EditPart)) return null;
		
		GroupRequest deleteReq = new GroupRequest(org.eclipse.gef.RequestConstants.REQ_DELETE);
		CompoundCommand compoundCmd = new CompoundCommand(GEFMessages.DeleteAction_ActionDeleteCommandName) {
			@Override
			public void execute() {
				ETLGraph graph = null;
				// The graph is taken from the first element only; all objects are assumed to
				// belong to the same graph.
				EditPart editPart = (EditPart) objects.get(0);
				if (editPart.getModel() instanceof ElementBase) {
					ElementBase element = (ElementBase) editPart.getModel();
					graph = element.getGraph();
					if (graph != null) {
						// Outline redraw is turned off for the whole batch, so the structure view
						// updates once instead of once per element.
						setGraphRedraw(false, graph);
					}
				}
				super.execute();
				// Redraw is restored only when execution returns; if a sub-command throws, the
				// outline stays frozen.
				if (graph != null) {
					setGraphRedraw(true, graph);
				}
			}
		};
		for (int i = 0; i < objects.size(); i++) {
			EditPart object = (EditPart) objects.get(i);
			org.eclipse.gef.commands.Command cmd = object.getCommand(deleteReq);
			// Edit parts that give no delete command are skipped, not treated as errors.
			if (cmd == null) continue;
			if (object.getModel() instanceof ElementBase) {
				if (cmd instanceof DeleteElementCommand) {
					((DeleteElementCommand)cmd).setElement((ElementBase)object.getModel());
				}
			} else if (object.getModel() instanceof TreeGroup) {
				if (cmd instanceof DeleteExternGraphParamtersCommand) {
					((DeleteExternGraphParamtersCommand)cmd).setElement(((TreeGroup)object.getModel()).getGraph()
							, ((TreeGroup)object.getModel()).getValue());
				}
			} else Assert.fail(ActionsMessages.DeleteElementsAction_Object_not_ElementBase_descendant);
			compoundCmd.add(cmd);
		}
			
		return compoundCmd;
	}
	
	/**
	 * Set redraw structure view
	 * @param redraw
	 * @param graph
	 */
	private static void setGraphRedraw(boolean redraw, ETLGraph graph) {
		GraphEditor graphEditor = graph.getGraphEditor();
		if (graphEditor == null) return;
		
		OutlinePage outlinePage = graphEditor.getOutlinePage();
		if (outlinePage == null) return;
		
		Control control = outlinePage.getControl();
		if (control == null) return;
		
		control.setRedraw(redraw);
	}
	
	/**
	 * Returns <code>true</code> if the selected objects are EditPart's for which a
	 * DeleteCommand can be generated.
	 *
	 * @return boolean whether an DeleteCommand should be generated.
	 */
	protected boolean calculateEnabled() {
		List<?> objects = getSelectedObjects();
		if (objects.isEmpty()) {
			return false;
		}
		if (!(objects.get(0) instanceof EditPart)) {
			return false;
		}
		if (objects.get(0) instanceof ContainerEditPart) {
			// Container edit parts block deletion unless they are connectors or external parameter
			// groups.
			if (!(objects.get(0) instanceof ConnectorEditPart2) && ! (objects.get(0) instanceof GraphParameterExternTreeGroupEditPart)) return false;
		}
		return true;
	}

	/**
	 * Performs the delete action on the selected objects.
	 */
	public void run() {
		List<?> selectedObjects = getSelectedObjects();
		Command removeMetadataFromEdgesCommand = createRemoveFromEdgesCommand(selectedObjects);
		Command deleteMetadataCommand = createDeleteCommand(selectedObjects);
		
		CompoundCommand removeFromEdgesThenDeleteCommand = new CompoundCommand(ActionsMessages.DeleteElementsAction_delete_metadata);
		// Metadata is detached from edges first so that no edge points at deleted metadata; both
		// steps undo together.
		if (removeMetadataFromEdgesCommand != null) {
			removeFromEdgesThenDeleteCommand.add(removeMetadataFromEdgesCommand);
		}
		// May add null when the selection holds no edit parts.
		removeFromEdgesThenDeleteCommand.add(deleteMetadataCommand);
		
		execute(removeFromEdgesThenDeleteCommand);
	}
	
	/**
	 * Creates and returns {@link CompoundCommand} that removes metadata which occurs in parameter list from edges, or returns null if no such edges exist.
	 * @param selectedObjects list of metadata tree edit parts selected for deletion
	 * @return command that removes metadata from edges where it occurs, null if no such metadata occurs on any edge 
	 */
	private static Command createRemoveFromEdgesCommand(List<?> selectedObjects) {
		CompoundCommand result = new CompoundCommand();
		
		if (selectedObjects != null) {
			for (Object selectedObject : selectedObjects) {
				if (selectedObject instanceof MetadataTreeEditPart) {
					MetadataTreeEditPart metadataTreeEditPart = (MetadataTreeEditPart)selectedObject;
					
					Object model = metadataTreeEditPart.getModel();
					// Metadata that is not attached to a graph has no edges to clean up.
					if (model instanceof GraphMetadata && ((GraphMetadata) model).getGraph() != null) {
						GraphMetadata graphMetadata = (GraphMetadata)model;
						ETLGraph graph = graphMetadata.getGraph();
						Command undeployMetadataCommand = new RemoveConnectorMetadataCommand(graph, graphMetadata);
						result.add(undeployMetadataCommand);
					}
				}
			}
		}
		
		// An empty compound command is returned as null, so the caller adds nothing for it.
		if (result.size() > 0) return result;
		
		return null;
	}
	
}
