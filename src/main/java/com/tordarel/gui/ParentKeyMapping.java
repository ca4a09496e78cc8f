package com.tordarel.gui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pairs of parent key fields and the generated key fields they fill, in the order added. The key
 * lists are joined with ";" as in the mapping's parentKey and generatedKey attributes.
 */
public class ParentKeyMapping {

	/**
	 * Keyed by parent key, so adding a parent key again replaces its generated key but keeps its
	 * first position. One generated key may sit under several parents.
	 */
	private final Map<String, String> generatedByParent = new LinkedHashMap<String, String>();

	public void addMapping(String parentKey, String generatedKey) {
		generatedByParent.put(parentKey, generatedKey);
	}

	public String getParentKeys() {
		// The nth keys of both strings pair up: a→x and b→y give "a;b" and "x;y". An empty mapping
		// gives "".
		return String.join(";", generatedByParent.keySet());
	}

	public String getGeneratedKeys() {
		return String.join(";", generatedByParent.values());
	}

	public String getGeneratedKey(String parentKey) {
		return generatedByParent.get(parentKey);
	}

	public String getParentKey(String generatedKey) {
		for (Map.Entry<String, String> entry : generatedByParent.entrySet()) {
			// Where several parents share the generated key, the first one added is returned.
			if (entry.getValue().equals(generatedKey)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public boolean containsParentKey(String key) {
		return generatedByParent.containsKey(key);
	}

	public boolean containsGeneratedKey(String key) {
		return generatedByParent.containsValue(key);
	}

	public void removeParentKey(String parentKey) {
		generatedByParent.remove(parentKey);
	}

	public void removeGeneratedKey(String generatedKey) {
		// Only the first entry holding this generated key is removed.
		generatedByParent.values().remove(generatedKey);
	}

	public void clear() {
		generatedByParent.clear();
	}

}
