/*
 * Builds and maintains a tree of XML schema nodes under a MappingsRootNode, driven by
 * ReaderSettings. loadInto must run first: it sets the root, obtains the schema context, attaches
 * the top-level trees and expands each one with the initial termination condition; isNodeAccepted
 * and applyTypeOverride dereference that context whenever an override exists. expandNode later
 * re-expands one node with the regular condition. Throughout, a name index keeps one node per
 * element name and flags each node whose name repeats, and per-path type overrides replace a
 * node's schema type when it is expanded.
 */
package com.tordarel.gui;

import com.tordarel.commons.utils.Pair;
import com.tordarel.gui.editors.tree.reader.ReaderSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlException;
import org.aldetec.data.xml.mapping.TypeOverrideDefinition;

public class TreeLoader {
	
	private ReaderSettings configuration;
	private MappingsRootNode rootNode;
	
	private RootTypeTree schemaContext;
	
	/**
	 * Maps a name to the first node indexed under it; later nodes with the same name are only
	 * flagged, not stored.
	 */
	private Map<String,XMLNodeModel> nodesByName = new HashMap<String, XMLNodeModel>();
	/**
	 * Keyed by node path; replaced as a whole by setTypeOverrides.
	 */
	private Map<String, TypeOverrideDefinition> typeOverrides = new HashMap<String, TypeOverrideDefinition>();
	
	public TreeLoader(ReaderSettings configuration) {
		this.configuration = configuration;
	}

	/**
	 * Checks whether the node is accepted: this is the case if the node is not
	 * fully loaded, if its overriding schema type differs from the current type
	 * override, or if any of its children is accepted.
	 *
	 * @return true if the node is accepted, false otherwise
	 */
	public boolean isNodeAccepted(XMLNodeModel node)  {
		// A node that is not fully loaded is accepted before any override is consulted.
		if (!node.isFullyLoaded()) {
			return true;
		}
	
		SchemaTreeNode currentOverridingSchemaType = null;
		TypeOverrideDefinition typeOverride = typeOverrides.get(node.getPath());
		if (typeOverride != null) {
			currentOverridingSchemaType = schemaContext.getTypeReferences().get(typeOverride.getOverridingType());
		}
		
		// Accepted when exactly one of the node's override and the configured one is null, or both
		// exist and differ; a node with no override whose path has one configured is accepted. The
		// XOR also ensures currentOverridingSchemaType is non-null when the second clause
		// dereferences it.
		if ((node.getOverridingSchemaType() == null) ^ (currentOverridingSchemaType == null)
				|| node.getOverridingSchemaType() != null && !node.getOverridingSchemaType().equals(currentOverridingSchemaType.getType())) {
			return true;
		}
		
		// Otherwise the subtree decides: the first accepted descendant ends the search.
		for (XMLNodeModel child : node.getChildNodes()) {
			if (isNodeAccepted(child)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets the schema type override for specified node
	 */
	public void applyTypeOverride(XMLNodeModel node) {
		TypeOverrideDefinition typeOverride = typeOverrides.get(node.getPath());
		
		if (typeOverride == null) {
			return;
		}
		
		SchemaTreeNode schemaType = schemaContext.getTypeReferences().get(typeOverride.getOverridingType());
		
		// An override naming a type missing from the context's type references leaves the node's
		// type untouched.
		if (schemaType == null) {
			return;
		}

		node.setOverridingSchemaType(schemaType.getType());
	}
	
	/**
	 * Walks the subtree breadth-first. The first node seen for a name stays in the map; on each
	 * repeat both the stored node and the new one are flagged, so a name seen three times flags
	 * all three.
	 */
	private void indexNodes(XMLNodeModel xmlNode) {
		LinkedList<XMLNodeModel> queue = new LinkedList<XMLNodeModel>();
		queue.add(xmlNode);
		
		while (!queue.isEmpty()) {
			XMLNodeModel element = queue.removeFirst();

			queue.addAll(element.getChildNodes());

			if (nodesByName.containsKey(element.getName())) {
				nodesByName.get(element.getName()).setHasDuplicate(true);
				element.setHasDuplicate(true);
			} else {
				nodesByName.put(element.getName(), element);
			}
		}
	}
	
	/**
	 * Removes the node and its descendants from the name index where they are the indexed entry.
	 */
	private void unindexNodes(XMLNodeModel xmlNode) {
		LinkedList<XMLNodeModel> queue = new LinkedList<XMLNodeModel>();
		queue.add(xmlNode);
		
		while (!queue.isEmpty()) {
			XMLNodeModel element = queue.removeFirst();

			queue.addAll(element.getChildNodes());

			// Identity check: a node that is not the stored entry for its name leaves the map
			// untouched, so an entry belonging to another subtree survives.
			if (nodesByName.get(element.getName()) == element) {
				nodesByName.remove(element.getName());
			}
		}
	}
	
	public MappingsRootNode load() throws LoadException {
		return loadInto(new MappingsRootNode("top"));
	}
	
	public MappingsRootNode loadInto(final MappingsRootNode rootNode) throws LoadException {
		this.rootNode = rootNode;
		this.rootNode.setLevel(-1);

		try {
			Pair<List<XMLNodeModel>, RootTypeTree> result = 
				XmlMappingLoader.buildSchemaTrees(configuration.getSchemaSource(), configuration.getNamespaceBindings(), configuration.getRootElements(), new AbsoluteDepthTerminationCondition(0), this);
			
			List<XMLNodeModel> xmlTrees = result.getFirst();
			schemaContext = result.getSecond();
			
			for (XMLNodeModel xmlTree : xmlTrees) {
				this.rootNode.addChild((XmlNamedElement) xmlTree);
			}
			// The root is marked loaded before its trees are expanded, so isNodeAccepted no longer
			// accepts it merely for being unloaded.
			this.rootNode.setFullyLoaded(true);
			
			for (XMLNodeModel xmlNode : xmlTrees) {
				lazyLoad(xmlNode, configuration.getInitTerminationCondition().withListener(xmlNode));
			}

			// Rebuilt from the root after all initial expansions, so the index covers the whole
			// final tree whatever indexing lazyLoad did along the way.
			nodesByName.clear();
			indexNodes(rootNode);
		} catch (XmlException e) {
			throw new LoadException("Error while initializing tree", e);
		} catch (IOException e) {
			throw new LoadException("Error while initializing tree", e);
		}
		
		return rootNode;
	}
	
	private void lazyLoad(final XMLNodeModel xmlNode, final ChainableSetting terminationCondition) throws LoadException {
		try {			
			// When the termination condition is already enabled the node is left exactly as it is.
			if (terminationCondition.isEnabled()) {
				return;
			}
			
			xmlNode.setFullyLoaded(false);
			// Cleared first so that a path with no configured override ends up with none, since
			// applyTypeOverride then returns early.
			xmlNode.setOverridingSchemaType((SchemaType) null);
			// Must run before the children are cleared; afterwards the old descendants are no
			// longer reachable from the node and their entries would stay in the index.
			unindexNodes(xmlNode);
			xmlNode.getChildren().clear();
			applyTypeOverride(xmlNode);

			XmlMappingLoader.expandTree(xmlNode, configuration.getNamespaceBindings(), terminationCondition, this);

			XmlMappingLoader.pruneUnmappedFields(xmlNode);
			
			// Only nodes that have children after pruning are reindexed; their earlier index entries
			// were removed before the children were cleared.
			if (xmlNode.getChildNodes() != null) {
				indexNodes(xmlNode);
			}
		} catch (XmlException e) {
			throw new LoadException("Error during lazy loading the content of xmlNode.", e);
		} catch (IOException e) {
			throw new LoadException("Error during lazy loading the content of xmlNode.", e);
		}
	}
	
	public void expandNode(final XMLNodeModel xmlNode) throws LoadException {
		// Uses the regular termination condition, whereas the initial load uses the init one.
		lazyLoad(xmlNode, configuration.getTerminationCondition().withListener(xmlNode));
	}

	public RootTypeTree getSchemaContext() {
		return schemaContext;
	}
	
	/**
	 * Returns the map itself, so edits affect later expansions and acceptance checks.
	 */
	public Map<String, TypeOverrideDefinition> getTypeOverrides() {
		return typeOverrides;
	}
	
	public void setTypeOverrides(Map<String,TypeOverrideDefinition> typeOverrides) {
		this.typeOverrides = typeOverrides;
	}
	
}
