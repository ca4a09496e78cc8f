// Stand-in for the engine's DictionaryTypeFactory: the dictionary entry types: string values and readable channels.
package org.aldetec.graph.dictionary;

import java.util.LinkedHashMap;
import java.util.Map;

public class DictionaryTypeFactory {
	private static final Map<String, IDictionaryType> types = new LinkedHashMap<String, IDictionaryType>();
	static {
		add("string", "string", true);
		add("readable.channel", null, true);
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
