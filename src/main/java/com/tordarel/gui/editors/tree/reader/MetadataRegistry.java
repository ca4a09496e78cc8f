package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.OutputPortConnector;
import com.tordarel.gui.model.GraphMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class provides functions to store and access port, loaded, added, changed
 * and by-key maps, used by {@link XmlMappingViewer}.
 * <p>
 * When created, all maps are empty.
 */
class MetadataRegistry {

	/** list of loaded metadata */
	private final List<GraphMetadata> loadedMetadata;

	/** set of changed metadata */
	private final Set<GraphMetadata> changedMetadata;

	/** list of added metadata */
	private final List<GraphMetadata> addedMetadata;

	/** metadata of graph ports */
	private final Map<Integer, GraphMetadata> portMetadata;

	/** map of metadata by key */
	private final Map<String, GraphMetadata> metadataByKey;
	
	private final XmlMappingViewer viewer;
	
	MetadataRegistry(XmlMappingViewer parentViewer) {
		this.viewer = parentViewer;
		this.loadedMetadata = new ArrayList<GraphMetadata>();
		this.portMetadata = new HashMap<Integer, GraphMetadata>();
		this.metadataByKey = new TreeMap<String, GraphMetadata>();
		this.changedMetadata = new HashSet<GraphMetadata>();
		this.addedMetadata = new LinkedList<GraphMetadata>();
	}

	/**
	 * A copy is stored, with external metadata loaded into it, so later edits do not touch the
	 * caller's instance. Exceptions from loading propagate.
	 */
	void addLoaded(GraphMetadata metadata) throws Exception {
		GraphMetadata metadataCopy = metadata.createCopy();
		if (metadataCopy.isExternal()) {
			metadataCopy.loadExternalMetadata();
		}
		this.loadedMetadata.add(metadataCopy);
	}
	
	void putByKey(String key, GraphMetadata metadata) {
		this.metadataByKey.put(key, metadata);
	}

	/**
	 * Records a changed metadata. If it is already in the added list, it is replaced there,
	 * otherwise it is stored among changed metadata. Metadata with the same id are replaced with the current one.
	 */
	void recordChange(GraphMetadata metadata) {
		// Added entries take the change in place, so one id never ends up in both the added list
		// and the changed set.
		if (!isAdded(metadata)) {
			//replace metadata with same id
			for (Iterator<GraphMetadata> it = changedMetadata.iterator(); it.hasNext();) {
				GraphMetadata meta = it.next();
				// Entries with a null id are never replaced, so several of them can coexist.
				if (meta.getId() != null && meta.getId().equals(metadata.getId())) {
					it.remove();
				}
			}
			changedMetadata.add(metadata); 
		} else {
			for (Iterator<GraphMetadata> it = addedMetadata.iterator(); it.hasNext();) {
				GraphMetadata added = it.next();
				if (added.getId() != null && added.getId().equals(metadata.getId())) {
					it.remove();
				}
			}
			addedMetadata.add(metadata);
		}
	}
	
	void putPort(int key, GraphMetadata metadata) {
		this.portMetadata.put(key, metadata);
	}
	
	void addAdded(GraphMetadata metadata) {
		this.addedMetadata.add(metadata);
	}
	
	boolean removeLoaded(GraphMetadata metadata) {
		return loadedMetadata.remove(metadata);
	}
	
	boolean removeAdded(GraphMetadata metadata) {
		return addedMetadata.remove(metadata);
	}
	
	/**
	 * Matches by id, not identity; a metadata with a null id is never found.
	 */
	boolean containsAdded(GraphMetadata metadata) {
		for (GraphMetadata meta : addedMetadata) {
			if (meta.getId() != null && meta.getId().equals(metadata.getId())) {
				return true;
			}
		}
		return false;
	}
	
	void clearByKey() {
		metadataByKey.clear();
	}
	
	void clearPorts() {
		portMetadata.clear();
	}
	
	Set<GraphMetadata> getChanged() {
		return Collections.unmodifiableSet(changedMetadata);
	}
	
	List<GraphMetadata> getAdded() {
		return Collections.unmodifiableList(addedMetadata);
	}
	
	Map<Integer, GraphMetadata> getPorts() {
		return Collections.unmodifiableMap(portMetadata);
	}
	
	/**
	 * Returns a dictionary of loaded metadata assigned to each port record.
	 */
	Map<Integer, GraphMetadata> getActualPortMetadata() {
		Map<Integer, GraphMetadata> actualPortMetadataMap = new HashMap<Integer, GraphMetadata>();
		List<OutputPortConnector> portRecords = viewer.getPortGroup().getPortRecords();
		for (int i = 0; i < portRecords.size(); i++) { // for each port configuration record ...
			OutputPortConnector portRecord = portRecords.get(i);
			GraphMetadata graphMetadata = null;
			if (portRecord.getMetadata() != null) graphMetadata = portRecord.getMetadata();
			
			if (graphMetadata != null) {
				for (GraphMetadata metadata : getLoaded()) { // for each loaded metadata ...
					// Assumes loaded metadata always have a non-null id; a null id throws
					// NullPointerException here.
					if (metadata.getId().equals(graphMetadata.getId())) { // found metadata
						actualPortMetadataMap.put(i, metadata);
						break;
					}
				}
			}
		}
		return actualPortMetadataMap;
	}

	Map<String, GraphMetadata> getByKey() {
		return Collections.unmodifiableMap(metadataByKey);
	}
	
	List<GraphMetadata> getLoaded() {
		return Collections.unmodifiableList(loadedMetadata);
	}
	
	/**
	 * Gets actual metadata status: returns the changed or added metadata with the same id
	 * as the given one (added metadata take precedence), or the given metadata otherwise.
	 *
	 * @param metadata original metadata, may be <code>null</code>
	 * @return actual metadata, <code>null</code> if the given metadata is null
	 */
	GraphMetadata resolve(GraphMetadata metadata) {
		if (metadata != null) {
			for (GraphMetadata changedMetadada : this.getChanged()) {
				if (metadata.getId() != null && metadata.getId().equals(changedMetadada.getId())) {
					metadata = changedMetadada;
				}
			}
			// The added list is checked last, so an added entry overrides a changed entry with the
			// same id.
			for (GraphMetadata addedMetadata : this.getAdded()) {
				if (metadata.getId() != null && metadata.getId().equals(addedMetadata.getId())) {
					metadata = addedMetadata;
				}
			}
		}
		return metadata;
	}
	
	/**
	 * Checks whether param metadata is present in added list.
	 */
	private boolean isAdded(GraphMetadata metadata) {
		if (metadata == null || metadata.getId() == null) return false;
		for (GraphMetadata added : addedMetadata) {
			if (metadata.getId().equals(added.getId())) {
				return true;
			}
		}
		return false;
	}
}
