// Stand-in for the engine's JoinKeyUtils: parses key strings ("$a=$b;$c=$d#$a=$e", "$a(a);$b(d)#$x(a);$y(d)", "$f:=value").
package org.aldetec.util.joinKey;

import java.util.List;

import org.aldetec.enums.OrderEnum;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class JoinKeyUtils {

	/** "$rec.field" to {"rec", "field"}, "$field" to {null, "field"}. */
	public static String[] splitFieldName(String name) {
		String n = name.trim().startsWith("$") ? name.trim().substring(1) : name.trim();
		int dot = n.lastIndexOf('.');
		return new String[] { dot < 0 ? null : n.substring(0, dot), n.substring(dot + 1) };
	}

	/** "$field:=value" (or "field=value") to {field, value}; value is null without an assignment; \\uXXXX escapes are undone. */
	public static String[] getMappingItemsFromMappingString(String mapping) {
		return getMappingItemsFromMappingString(mapping, mapping.contains(":=") ? ":=" : "=");
	}

	public static String[] getMappingItemsFromMappingString(String mapping, String assignSign) {
		int i = mapping.indexOf(assignSign);
		String[] result = { i < 0 ? mapping : mapping.substring(0, i), i < 0 ? null : mapping.substring(i + assignSign.length()) };
		for (int j = 0; j < 2; j++) if (result[j] != null) result[j] = unescape(result[j].trim().startsWith("$") ? result[j].trim().substring(1) : result[j]);
		return result;
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (s.startsWith("\\u", i) && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
				b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else b.append(s.charAt(i));
		}
		return b.toString();
	}

	/** Hash join key: groups per slave separated by '#', pairs "$master=$slave" (a bare "$f" joins f to f). Returns [0 master, 1 slave][slave][field]. */
	public static String[][][] parseHashJoinKey(String key, List<DataRecordMetadata> metadata) throws ComponentNotReadyException {
		String[] groups = key.split("#");
		String[][][] result = new String[2][groups.length][];
		for (int g = 0; g < groups.length; g++) {
			String[] pairs = StringUtils.split(groups[g]);
			result[0][g] = new String[pairs.length];
			result[1][g] = new String[pairs.length];
			for (int f = 0; f < pairs.length; f++) {
				String[] pair = getMappingItemsFromMappingString(pairs[f], "=");
				result[0][g][f] = check(pair[0].trim(), metadata, 0);
				result[1][g][f] = check(pair[1] == null ? pair[0].trim() : pair[1].trim(), metadata, g + 1);
			}
		}
		return result;
	}

	/** Merge join key: one group per input (master first) separated by '#', fields "$name(order)" with order a short cut (a, d, ...). */
	public static OrderedKey[][] parseMergeJoinOrderedKey(String key, List<DataRecordMetadata> metadata) throws ComponentNotReadyException {
		String[] groups = key.split("#");
		OrderedKey[][] result = new OrderedKey[groups.length][];
		for (int g = 0; g < groups.length; g++) {
			String[] fields = StringUtils.split(groups[g]);
			result[g] = new OrderedKey[fields.length];
			for (int f = 0; f < fields.length; f++) {
				String name = fields[f], order = null;
				if (name.endsWith(")") && name.contains("(")) {
					order = name.substring(name.lastIndexOf('(') + 1, name.length() - 1);
					name = name.substring(0, name.lastIndexOf('('));
				}
				result[g][f] = new OrderedKey(check(splitFieldName(name)[1], metadata, g), order == null ? OrderEnum.ASC : ordering(order));
			}
		}
		return result;
	}

	private static OrderEnum ordering(String shortCut) throws ComponentNotReadyException {
		for (OrderEnum o : OrderEnum.values()) if (o.getShortCut().equalsIgnoreCase(shortCut)) return o;
		throw new ComponentNotReadyException("Unknown key order: " + shortCut);
	}

	private static String check(String field, List<DataRecordMetadata> metadata, int index) throws ComponentNotReadyException {
		String name = splitFieldName(field)[1];
		if (index < metadata.size() && metadata.get(index) != null && metadata.get(index).getField(name) == null) {
			throw new ComponentNotReadyException("Field " + StringUtils.quote(name) + " not found in metadata " + metadata.get(index).getName());
		}
		return name;
	}
}
