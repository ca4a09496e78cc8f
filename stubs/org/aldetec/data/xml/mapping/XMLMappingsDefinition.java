// Stand-in for the engine's XMLMappingsDefinition: the <Mappings> root of an XML reader mapping, with its type overrides.
package org.aldetec.data.xml.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

public class XMLMappingsDefinition extends XMLMappingDefinition {

	private final Map<String, TypeOverrideDefinition> typeOverrides = new LinkedHashMap<String, TypeOverrideDefinition>();

	/** The type overrides by element path. */
	public Map<String, TypeOverrideDefinition> getTypeOverrides() {
		return typeOverrides;
	}
}
