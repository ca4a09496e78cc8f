// Stand-in for the engine's MultiValueMap: a map from a key to the list of its values, over a given map.
package org.aldetec.util.primitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiValueMap<K, V> {

	private final Map<K, List<V>> map;

	public MultiValueMap(Map<K, List<V>> map) {
		this.map = map;
	}

	public void putValue(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
	}

	public List<V> get(K key) {
		return map.get(key);
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public void clear() {
		map.clear();
	}
}
