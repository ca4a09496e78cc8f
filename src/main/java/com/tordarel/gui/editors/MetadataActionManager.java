/*
 * Keeps one ChooseMetadataAction and one SelectMetadataEdgeAction per graph metadata item in the
 * editor's two action registries. The constructor seeds them from the model's existing metadata,
 * and propertyChange then follows "metadata" events to add and remove them. Choose-action ids are
 * tracked in one flat list and also grouped by the id of the metadata's parent group, so callers
 * can ask for the actions of one group.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.actions.ChooseMetadataAction;
import com.tordarel.gui.actions.SelectMetadataEdgeAction;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphMetadata;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.ui.actions.ActionRegistry;

/**
 * Metadata action registry. Listens to the changes to metadata in the graph,
 * registers actions for the metadata.
 */
public class MetadataActionManager implements PropertyChangeListener {
	/**
	 * Map key standing for metadata without a parent group, since a null parent has no id to key
	 * on.
	 */
	private static final String ROOT_PARENT_KEY = "ROOT_PARENT_NULL";

	private GraphEditor editor;
	
	private List<String> actionIds = new ArrayList<String>();
	/**
	 * Maps a parent group id to the ids of the choose actions of metadata in that group; each list
	 * is created on first use.
	 */
	private Map<String, List<String>> actionIdsByParent = new HashMap<String, List<String>>();
	
	public MetadataActionManager(GraphEditor editor) {
		this.editor = editor;

		
		List<GraphMetadata> metadataList = editor.getModel().getMetadata();
		for (GraphMetadata metadata : metadataList) {
			addMetadata(metadata);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (!"metadata".equals(evt.getPropertyName())) { //$NON-NLS-1$
			return;
		}
		
		// A null old value means metadata was added and a null new value means it was removed; an
		// event with both values set changes nothing here.
		if (evt.getOldValue() == null) {
			addMetadata((GraphMetadata)evt.getNewValue());
		} else if (evt.getNewValue() ==null) {
			removeMetadata((GraphMetadata)evt.getOldValue());
		} 
	
	}
	
	void addMetadata(GraphMetadata metadata) {
		ChooseMetadataAction action = new ChooseMetadataAction(editor, metadata);
		editor.getActionRegistry().registerAction(action);
		
		getActionIds().add(action.getId());
		
		ElementGroup parent = metadata.getParent();
		// For example, metadata with no parent is filed under ROOT_PARENT_NULL, while metadata in
		// group "g1" is filed under "g1".
		String parentKey = parent == null ? ROOT_PARENT_KEY : parent.getId();
		
		if (! actionIdsByParent.containsKey(parentKey)) {
			ArrayList<String> metadataList = new ArrayList<String>();
			metadataList.add(action.getId());
			actionIdsByParent.put(parentKey, metadataList);
		} else {
			actionIdsByParent.get(parentKey).add(action.getId());
		}
		
		action.update();
		
		SelectMetadataEdgeAction edgeAction = new SelectMetadataEdgeAction(metadata, editor.getPaletteRoot(), editor);
		editor.getEdgeToolActionRegistry().registerAction(edgeAction);
	}
	
	void removeMetadata(GraphMetadata metadata) {
		List<String> actionList = getActionIds();
		
		final ActionRegistry actionRegistry = editor.getActionRegistry();
		
		// Matches are gathered first and removed after the loop, because removing from actionList
		// while iterating it would throw ConcurrentModificationException.
		List<String> toDelete = new ArrayList<String>();
		for(String actionId : actionList) {
			ChooseMetadataAction action = (ChooseMetadataAction)actionRegistry.getAction(actionId);
			if (action.getId().equals(metadata.getId())){
				actionRegistry.removeAction(action);
				toDelete.add(actionId);
			}
		}
		actionList.removeAll(toDelete);

		ElementGroup parent = metadata.getParent();
		String parentKey = parent == null ? ROOT_PARENT_KEY : parent.getId();
		actionIdsByParent.get(parentKey).removeAll(toDelete);
		
		Iterator iterator = editor.getEdgeToolActionRegistry().getActions();
		while(iterator.hasNext()) {
			SelectMetadataEdgeAction action = (SelectMetadataEdgeAction)iterator.next();
			// Edge tool action ids are this prefix plus the metadata id, so metadata "m1" gives
			// "SelectEdgeToolMetadataActionm1"; only the first match is removed.
			if (action.getId().equals("SelectEdgeToolMetadataAction" + metadata.getId())) {
				editor.getEdgeToolActionRegistry().removeAction(action);
				break;
			}
		}
	}

	public List<String> getActionIds() {
		return actionIds;
	}

	public List<String> getActionIdsFor(ElementGroup group) {
		if (group == null) {
			// Returns the live stored list, so callers see later changes; an unknown group gets a
			// new empty list that is not stored.
			return actionIdsByParent.containsKey(ROOT_PARENT_KEY) ? 
					this.actionIdsByParent.get(ROOT_PARENT_KEY) : new ArrayList<String>();
		} else {
			return actionIdsByParent.containsKey(group.getId()) ? this.actionIdsByParent.get(group.getId()) : new ArrayList<String>();
		}
	}
	

}
