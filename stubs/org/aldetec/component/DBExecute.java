// Stand-in for the engine's DBExecute: parsing of DBExecute's parameter mapping: "1:=$field;2:=$field2".
package org.aldetec.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.aldetec.data.Defaults;

public class DBExecute {
	/** Parameter index to field name; null when there is no mapping. */
	public static Map<Integer, String> convertMappingToMap(String mapping) {
		if (mapping == null || mapping.trim().isEmpty()) return null;
		Map<Integer, String> map = new LinkedHashMap<Integer, String>();
		for (String item : mapping.split(Defaults.Component.KEY_FIELDS_DELIMITER)) {
			int assign = item.indexOf(Defaults.ASSIGN_SIGN);
			if (assign < 0) continue;
			map.put(Integer.valueOf(item.substring(0, assign).trim()),
					item.substring(assign + Defaults.ASSIGN_SIGN.length()).trim().replace(Defaults.CLOVER_FIELD_INDICATOR, ""));
		}
		return map;
	}
}
