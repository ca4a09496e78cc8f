// Stand-in for the engine's XMLMappingDefinition: a node of an XML reader mapping definition.
package org.aldetec.data.xml.mapping;

import java.util.ArrayList;
import java.util.List;

public abstract class XMLMappingDefinition {

	private final List<XMLMappingDefinition> children = new ArrayList<XMLMappingDefinition>();

	public List<XMLMappingDefinition> getChildren() {
		return children;
	}
}
