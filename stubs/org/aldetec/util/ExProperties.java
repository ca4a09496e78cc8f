// Stand-in for the engine's ExProperties: properties with a list of values per key (the value, then its alternatives); string form
// "key=value,alternative,..." one key a line.
package org.aldetec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class ExProperties extends LinkedHashMap<String, List<String>> {

	private static final long serialVersionUID = 1L;

	/** Comma separated values, trimmed; null for null. */
	public static String[] parseAlternatives(String s) {
		return s == null ? null : s.trim().split("\\s*,\\s*");
	}

	/** Values from index from to index to (-1: to the last), comma separated, each quoted if asked. */
	public String getValuesAsString(String key, int from, int to, boolean quote) {
		List<String> values = get(key);
		if (values == null || from >= values.size()) return "";
		List<String> part = new ArrayList<String>();
		for (String v : values.subList(from, to < 0 ? values.size() : Math.min(to + 1, values.size()))) part.add(quote ? "\"" + v + "\"" : String.valueOf(v));
		return String.join(",", part);
	}

	public void fromString(String s) throws IOException {
		BufferedReader r = new BufferedReader(new StringReader(s));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			int eq = line.indexOf('=');
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			if (eq < 0) throw new IOException("Missing '=' in " + line);
			put(line.substring(0, eq).trim(), new ArrayList<String>(Arrays.asList(parseAlternatives(line.substring(eq + 1)))));
		}
	}

	public void setProperties(String s) throws IOException {
		clear();
		if (s != null) fromString(s);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (String key : keySet()) b.append(key).append('=').append(getValuesAsString(key, 0, -1, false)).append('\n');
		return b.toString();
	}
}
