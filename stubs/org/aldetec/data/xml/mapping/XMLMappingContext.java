// Stand-in for the engine's XMLMappingContext: the context a mapping definition is parsed in; it holds nothing here.
package org.aldetec.data.xml.mapping;

public class XMLMappingContext {
}
