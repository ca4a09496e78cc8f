/*
 * A radio-style menu action, one per metadata choice, that assigns that metadata to the selected
 * edges; a null metadata is the "no metadata" choice. The constructor stores the metadata, then
 * init sets the label, tooltip and id from it. It also subscribes to name changes so that
 * propertyChange can refresh the label. calculateEnabled decides when the action is offered, and
 * run applies the choice to every selected connector through one ConnectorMetadataCommand.
 * isChecked marks the choice that all selected connectors currently share.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.ConnectorMetadataCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.NoteEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.propertytoolkit.GraphMetadataLabelProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Represents an action for choosing metadata of an edge. If metadata is null, sets
 * no metadata for the selected edge.
 */
public class ChooseMetadataAction extends EditPartSelectionAction implements PropertyChangeListener {
	
	private static final TextResource metadataTooltip = GraphEditor.getResources().createText(
			"ChooseMetadataAction.Tooltip", "Set this metadata for the selected edge");
	private static final TextResource noMetadataTooltip = GraphEditor.getResources().createText(
			"ChooseMetadataAction.NoMetaTooltip", "Set no metadata for the selected edge");

	/**
	 * Id used only by the null-metadata action; the other actions take the metadata's own id, so
	 * each choice in the menu gets a distinct id.
	 */
	public static final String actionId = "ChooseNoMetadataAction";
	
	private static final GraphMetadataLabelProvider metadataLabelProvider = new GraphMetadataLabelProvider();
	
	// attributes
	IWorkbenchPart workbenchPart;
	/**
	 * Null stands for the "no metadata" choice; init, run, isChecked and propertyChange all branch
	 * on or pass this value.
	 */
	GraphMetadata metadata;
	
	public ChooseMetadataAction(IWorkbenchPart part, GraphMetadata meta) {
		super(part, IAction.AS_RADIO_BUTTON);
		metadata = meta;
		// init reads metadata, so it must run after the field is assigned.
		init();
	}
	
	protected void init() {
		super.init();
		setText(metadataLabelProvider.getText(metadata));
		
		if (metadata == null) {
			setToolTipText(noMetadataTooltip.toString());
			setId(actionId);
		} else {
			setToolTipText(metadataTooltip.toString());
			setId(metadata.getId());	
			// to listener odpojit!!
			metadata.addPropertyChangeListener(GraphMetadata.NAME_PROPERTY, this);
		}
	}

	@Override
	public boolean calculateEnabled() {
		// Enabled only if the selection has at least one connector and nothing besides connectors
		// and notes: {connector, note} gives true, {note} gives false, {connector, component}
		// gives false.
		List selected = getSelectedObjects();
		if (selected.isEmpty())
			return false;
		
		boolean isConnector = false;
		for (Object selectedObject : selected) {
			if (selectedObject instanceof ConnectorEditPart) {
				isConnector = true;
			}
			if (!(selectedObject instanceof ConnectorEditPart)
					&& !(selectedObject instanceof NoteEditPart)) {
				return false;
			}
		}
		return isConnector;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	@Override
	public void run() {
		List selectedObjects = getSelectedObjects();
		List<Connector> selectedConnectors = new ArrayList<Connector>();
		for (int i = 0; i < selectedObjects.size(); i++) {
			// Edit parts whose model is not a Connector are skipped, so notes in a mixed selection
			// are left untouched.
			if (((AbstractEditPart) selectedObjects.get(i)).getModel() instanceof Connector) {
				selectedConnectors.add(
						(Connector) ((AbstractEditPart) selectedObjects.get(i)).getModel());
			}
		}
		// All collected connectors go into a single command, so the whole selection changes in one
		// execute call.
		execute(new ConnectorMetadataCommand(selectedConnectors.toArray(new Connector[0]), metadata));
	}
	
	@Override
    public boolean isChecked() {
		List selectedObjects = getSelectedObjects();
		
		// firstMetadata comes from the first connector found, and the loop returns false as soon
		// as another connector differs from it, either in being null or in id.
		GraphMetadata firstMetadata = null;
		boolean firstOne = true;
		for (Object ePart : selectedObjects) {
			
			if (ePart instanceof ConnectorEditPart) {
				
				if (firstOne) {
					firstMetadata = ((Connector)(((AbstractEditPart) ePart).getModel())).getMetadata();
					firstOne = false;
				}
				
				Connector connector = (Connector) ((ConnectorEditPart) ePart).getModel();
				GraphMetadata metadata = connector.getMetadata();
				
				if ( firstMetadata == null) {
					if (metadata != null) { return false;}
				} else {
					if (metadata == null || !metadata.getId().equals(firstMetadata.getId())) { return false;}
				}
			}
		}
		
		// Past the loop, all selected connectors share firstMetadata. Example: connectors with ids
		// A and A make only the A action checked, and the null action unchecked. With no
		// connectors selected, firstMetadata stays null, so only the null action is checked.
		if (metadata == null) return (firstMetadata == null);
		else if (firstMetadata != null) return (metadata.getId().equals(firstMetadata.getId()));
    	else return false;
    }
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The label is derived from the metadata by the label provider, so only a name change
		// needs to recompute it.
		if (GraphMetadata.NAME_PROPERTY.equals(evt.getPropertyName())) {
			this.setText(metadataLabelProvider.getText(metadata));
		}
	}
}
