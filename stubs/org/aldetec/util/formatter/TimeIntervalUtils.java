// Stand-in for the engine's TimeIntervalUtils: parses time intervals such as "1h 30m", "2d", "500ms" or "250" (milliseconds).
package org.aldetec.util.formatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeIntervalUtils {

	private static final Pattern PART = Pattern.compile("\\s*(\\d+)\\s*(ms|w|d|h|m|s)?\\s*");

	/** The interval in milliseconds; IllegalArgumentException when s is not an interval. */
	public static long parseInterval(String s) {
		Matcher m = PART.matcher(s);
		long total = 0;
		int end = 0;
		while (m.find() && m.start() == end && m.end() > m.start()) {
			String u = m.group(2) == null ? "ms" : m.group(2);
			total += Long.parseLong(m.group(1)) * ("w".equals(u) ? 604800000L : "d".equals(u) ? 86400000L : "h".equals(u) ? 3600000L : "m".equals(u) ? 60000L : "s".equals(u) ? 1000L : 1L);
			end = m.end();
		}
		if (end == 0 || end != s.length()) throw new IllegalArgumentException(s);
		return total;
	}
}
