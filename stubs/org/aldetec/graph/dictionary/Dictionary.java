// Stand-in for the engine's Dictionary: the graph dictionary: typed entries by key.
package org.aldetec.graph.dictionary;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dictionary {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, String> types = new LinkedHashMap<String, String>(), contentTypes = new LinkedHashMap<String, String>();

	public void setValue(String key, Object value) { values.put(key, value); }
	public void setValue(String key, String type, Object value) { types.put(key, type); values.put(key, value); }
	public void setContentType(String key, String contentType) { contentTypes.put(key, contentType); }
	public Object getValue(String key) { return values.get(key); }
	public String getType(String key) { return types.get(key); }
	public String getContentType(String key) { return contentTypes.get(key); }
}
