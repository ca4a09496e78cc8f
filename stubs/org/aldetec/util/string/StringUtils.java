// Stand-in for the engine's StringUtils: the string helpers the plug-in calls (quoting, escaping, splitting, names).
package org.aldetec.util.string;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StringUtils {

	private static final String[][] SPEC_CHARS = { { "\\", "\\\\" }, { "\n", "\\n" }, { "\r", "\\r" }, { "\t", "\\t" }, { "\f", "\\f" }, { "\b", "\\b" }, { "\"", "\\\"" } };

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String quote(String s) {
		return "\"" + s + "\"";
	}

	/** Removes one pair of enclosing double or single quotes. */
	public static String unquote(String s) {
		if (s != null && s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(s.length() - 1) == s.charAt(0)) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/** Special characters to their escape sequences ("\n" becomes the two characters \ and n). */
	public static String specCharToString(String s) {
		if (s == null) return null;
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			String r = String.valueOf(c);
			for (String[] p : SPEC_CHARS) if (p[0].equals(r)) r = p[1];
			b.append(r);
		}
		return b.toString();
	}

	/** Escape sequences back to the special characters. */
	public static String stringToSpecChar(String s) {
		if (s == null) return null;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				String esc = s.substring(i, i + 2);
				for (String[] p : SPEC_CHARS) if (p[1].equals(esc)) { b.append(p[0]); i++; c = 0; break; }
				if (c == 0) continue;
			}
			b.append(c);
		}
		return b.toString();
	}

	/** Writes each character of chars found in s as a \\uXXXX escape. */
	public static String unicodeEscapeChars(String s, String chars) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) b.append(chars.indexOf(c) >= 0 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.toString();
	}

	/** Splits a key/mapping list at ';' or '|'. */
	public static String[] split(String s) {
		return split(s, "\\s*[;|]\\s*");
	}

	public static String[] split(String s, String regex) {
		return s == null || s.trim().isEmpty() ? new String[0] : s.trim().split(regex);
	}

	public static String join(Iterable<String> items, String separator) {
		return String.join(separator, items);
	}

	public static String stringArraytoString(String[] a, String separator) {
		return String.join(separator, a);
	}

	public static String stringArraytoString(String[] a, char separator) {
		return String.join(String.valueOf(separator), a);
	}

	public static int count(String s, char c) {
		return (int) s.chars().filter(x -> x == c).count();
	}

	public static int findString(String s, String[] a) {
		return findString(s, a, 0);
	}

	public static int findString(String s, String[] a, int from) {
		for (int i = from; i < a.length; i++) if (a[i].equals(s)) return i;
		return -1;
	}

	public static int findStringIgnoreCase(String s, String[] a) {
		for (int i = 0; i < a.length; i++) if (a[i].equalsIgnoreCase(s)) return i;
		return -1;
	}

	/** -1 when s is not a decimal integer, 0 when it fits an int, 1 when it needs a long. */
	public static int isInteger(String s) {
		if (s == null || !s.matches("[-+]?\\d+")) return -1;
		try { Integer.parseInt(s); return 0; } catch (NumberFormatException e) { }
		try { Long.parseLong(s); return 1; } catch (NumberFormatException e) { return -1; }
	}

	public static boolean isValidObjectName(String s) {
		return s != null && s.matches("[_A-Za-z][_A-Za-z0-9]*");
	}

	/** A graph (file) name: not blank, no path separators or characters forbidden in file names. */
	public static boolean isValidGraphName(String s) {
		return !isBlank(s) && !s.matches(".*[\\\\/:*?\"<>|].*");
	}

	/** Drops accents and turns every character not allowed in a name into '_'. */
	public static String normalizeString(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^_A-Za-z0-9]", "_");
	}

	/** A valid object name made from s. */
	public static String normalizeName(String s) {
		String n = normalizeString(s == null ? "" : s.trim());
		return n.isEmpty() || Character.isDigit(n.charAt(0)) ? "_" + n : n;
	}

	/** Normalized names, made unique among themselves and against existing. */
	public static String[] normalizeNames(List<String> names, List<String> existing) {
		List<String> result = new ArrayList<String>();
		Set<String> used = new HashSet<String>(existing);
		for (String name : names) {
			String n = normalizeName(name), u = n;
			for (int i = 1; !used.add(u); i++) u = n + i;
			result.add(u);
		}
		return result.toArray(new String[result.size()]);
	}

	/** The names made unique by appending a number to repeated ones. */
	public static String[] getUniqueNames(List<String> names) {
		List<String> result = new ArrayList<String>();
		Set<String> used = new HashSet<String>();
		for (String n : names) {
			String u = n;
			for (int i = 1; !used.add(u); i++) u = n + i;
			result.add(u);
		}
		return result.toArray(new String[result.size()]);
	}

	/** A component id made of a name: upper case, non-identifier characters as '_'. */
	public static String convertNameToId(String name) {
		return normalizeName(name).toUpperCase();
	}
}
