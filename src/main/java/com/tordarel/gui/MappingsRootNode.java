/*
 * Serves as the root of the XML node tree and writes it as a Mappings document: type overrides
 * found anywhere below it come first, then the mapping of each child. It has an empty path of its
 * own and keeps a parent node reference that is set from outside.
 */
package com.tordarel.gui;

import java.util.HashMap;
import java.util.Map;

public class MappingsRootNode extends XMLNodeModel {
	private XMLNodeModel parentNode;

	public MappingsRootNode(String name) {
		super(name);
	}
	
	public XMLNodeModel getParentNode() {
		return parentNode;
	}

	public void setParentNode(XMLNodeModel selectedChild) {
		this.parentNode = selectedChild;
	}

	/**
	 * Depth-first walk that maps node path to overriding type name for every node that has an
	 * override; a repeated path keeps the last type written.
	 */
	private void addOverrides(XMLNodeModel node, Map<String, String> overrides) {
		if (node.getOverridingSchemaType() != null) {
			overrides.put(node.getPath(), node.getOverridingSchemaType().getName().toString());
		}
		for (XMLNodeModel childNode : node.getChildNodes()) {
			addOverrides(childNode, overrides);
		}
	}

	private Map<String, String> collectOverrides() {
		Map<String, String> overrides = new HashMap<String, String>();
		
		for (XMLNodeModel childNode : getChildNodes()) {
			addOverrides(childNode, overrides);
		}
		
		return overrides;
	}
	
	@Override
	public String toXml(boolean namespaceAware) {
		
		StringBuilder result = new StringBuilder();
		
		result.append("<Mappings>\n");
		
			// Overrides sit in a HashMap, so TypeOverride lines come out in no fixed order.
			Map<String, String> overrides = collectOverrides();
			
			for (Map.Entry<String, String> override : overrides.entrySet()) {
				result.append("\t").append("<TypeOverride elementPath=\"").append(override.getKey()).append("\" overridingType=\"").append(override.getValue()).append("\" />\n");
			}
			
			for (XMLNodeModel child : getChildNodes()) {
				// Nillable children whose mapping is not checked are left out entirely; other
				// unchecked children are written with silent set, and empty results are skipped.
				if (child.isNillable() && !child.isMappingChecked()) {
					continue;
				}
				String mapping = child.toXml(1, !child.isMappingChecked(), namespaceAware);
				if (!mapping.isEmpty()) {
					result.append(mapping);
				}
			}
		
		result.append("</Mappings>\n"); 
		
		return result.toString();
	}

	@Override
	public String toXml(int depth, boolean silent, boolean namespaceAware) {
		// Depth and silent are ignored, because the root always writes the whole document.
		return toXml(namespaceAware);
	}
	
	@Override
	public String getPath() {
		return "";
	}
	


}
