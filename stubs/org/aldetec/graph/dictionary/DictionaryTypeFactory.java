// Stand-in for the engine's DictionaryTypeFactory: the dictionary entry types: the CTL value types (the CTL editor's type names;
// simple values are parsed from the entry's "value" property, lists, maps and objects are not) and readable channels.
package org.aldetec.graph.dictionary;

import java.util.LinkedHashMap;
import java.util.Map;

public class DictionaryTypeFactory {
	private static final Map<String, IDictionaryType> types = new LinkedHashMap<String, IDictionaryType>();
	static {
		add("string", "string", true);
		add("readable.channel", null, true);
		for (String type : new String[] { "integer", "long", "number", "decimal", "boolean", "date", "byte", "cbyte" }) add(type, type, true);
		for (String type : new String[] { "list", "map", "object" }) add(type, type, false);
	}

	private static void add(final String id, final Object tlType, final boolean parseProperties) {
		types.put(id, new IDictionaryType() {
			public String getTypeId() { return id; }
			public Object getTLType() { return tlType; }
			public boolean isParsePropertiesSupported() { return parseProperties; }
		});
	}
	public static Map<String, IDictionaryType> getDictionaryTypes() { return types; }
	public static IDictionaryType getDictionaryType(String id) { return types.get(id); }
}
