// Stand-in for the engine's IDictionaryType: a type of dictionary entry.
package org.aldetec.graph.dictionary;

public interface IDictionaryType {
	String getTypeId();
	/** The CTL type name of the entry's value, or null when CTL cannot read it. */
	Object getTLType();
	boolean isParsePropertiesSupported();
}
