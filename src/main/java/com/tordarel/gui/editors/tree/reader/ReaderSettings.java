/*
 * Holds the content settings a mapping tree reads: schema source, namespace prefix bindings, root
 * elements and two termination conditions. Every accessor is a plain get or set with no checks or
 * copying, so a map or list passed in stays shared with its caller. Schema source, bindings and
 * root elements stay null until set.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.ChainableSetting;
import com.tordarel.gui.RelativeDepthTerminationCondition;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Basic container class for content specific settings that affect the behavior of the tree.
 */
public class ReaderSettings {
	private Object schemaSource;
	private Map<String, String> namespaceBindings;
	private List<QName> rootElements;

	/**
	 * Each condition gets its own RelativeDepthTerminationCondition instance, so replacing one
	 * through its setter leaves the other at the default.
	 */
	private ChainableSetting terminationCondition = new RelativeDepthTerminationCondition(1);
	private ChainableSetting initTerminationCondition = new RelativeDepthTerminationCondition(1);

	/**
	 * Returns data source of the schema.
	 * @see ReaderConfig#getSchemaSource()
	 */
	public Object getSchemaSource() {
		return schemaSource;
	}

	public void setSchemaSource(Object schemaSource) {
		this.schemaSource = schemaSource;
	}

	/**
	 * Returns namespace bindings.
	 */
	public Map<String, String> getNamespaceBindings() {
		// Returns null when setNamespaceBindings was never called, so callers have to handle the
		// missing map themselves.
		return namespaceBindings;
	}

	public void setNamespaceBindings(Map<String, String> namespaceBindings) {
		this.namespaceBindings = namespaceBindings;
	}

	/**
	 * Returns list of root elements.
	 * @see ReaderConfig#getRootElements()
	 */
	public List<QName> getRootElements() {
		return rootElements;
	}

	public void setRootElements(List<QName> rootElements) {
		this.rootElements = rootElements;
	}

	public ChainableSetting getTerminationCondition() {
		return terminationCondition;
	}

	public void setTerminationCondition(ChainableSetting terminationCondition) {
		this.terminationCondition = terminationCondition;
	}

	public ChainableSetting getInitTerminationCondition() {
		return initTerminationCondition;
	}

	public void setInitTerminationCondition(ChainableSetting initTerminationCondition) {
		this.initTerminationCondition = initTerminationCondition;
	}
}
