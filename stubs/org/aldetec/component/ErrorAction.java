// Stand-in for the engine's ErrorAction: what a DB writer does on an error code, written "code=ACTION;..." with MIN_INT for any other code.
package org.aldetec.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.aldetec.data.Defaults;

public enum ErrorAction {
	STOP, CONTINUE, ROLLBACK;

	public static final ErrorAction DEFAULT_ERROR_ACTION = STOP;

	public static Map<Integer, ErrorAction> createMap(String errorActions) {
		Map<Integer, ErrorAction> map = new LinkedHashMap<Integer, ErrorAction>();
		if (errorActions == null) return map;
		for (String item : errorActions.split(Defaults.Component.KEY_FIELDS_DELIMITER)) {
			int eq = item.indexOf('=');
			if (eq < 0) continue;
			String code = item.substring(0, eq).trim();
			map.put("MIN_INT".equals(code) ? Integer.MIN_VALUE : Integer.valueOf(code), valueOf(item.substring(eq + 1).trim().toUpperCase()));
		}
		return map;
	}
}
