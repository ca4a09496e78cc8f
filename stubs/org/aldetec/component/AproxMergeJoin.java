// Stand-in for the engine's AproxMergeJoin: parsing of approximative join keys: $master=$slave(maxDifference weight identical tertiary secondary primary), or $master(...) in the old form.
package org.aldetec.component;

import org.aldetec.util.joinKey.AproximativeJoinKey;

public class AproxMergeJoin {
	public static AproximativeJoinKey[] initNewJoinKey(String[] keys) { return init(keys, true); }
	public static AproximativeJoinKey[] initOldJoinKey(String[] keys) { return init(keys, false); }

	private static AproximativeJoinKey[] init(String[] keys, boolean withSlave) {
		AproximativeJoinKey[] result = new AproximativeJoinKey[keys.length];
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i].trim();
			int paren = key.indexOf('(');
			String fields = paren < 0 ? key : key.substring(0, paren);
			String[] p = paren < 0 ? new String[0] : key.substring(paren + 1, key.lastIndexOf(')')).trim().split("\\s+");
			String master = fields, slave = fields;
			if (withSlave) {
				master = fields.substring(0, fields.indexOf('='));
				slave = fields.substring(fields.indexOf('=') + 1);
			}
			boolean[] strength = new boolean[4];
			for (int s = 0; s < 4; s++) strength[s] = p.length > s + 2 ? Boolean.parseBoolean(p[s + 2]) : true;
			result[i] = new AproximativeJoinKey(master.trim().replace("$", ""), slave.trim().replace("$", ""),
					p.length > 0 ? Integer.parseInt(p[0]) : 0, p.length > 1 ? Double.parseDouble(p[1]) : 1.0, strength);
		}
		return result;
	}
}
