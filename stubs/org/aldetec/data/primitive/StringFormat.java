// Stand-in for the engine's StringFormat: a regular-expression pattern strings are checked against.
package org.aldetec.data.primitive;

import java.util.regex.Pattern;

public class StringFormat {

	private final Pattern pattern;

	private StringFormat(String regex) {
		pattern = Pattern.compile(regex);
	}

	public static StringFormat create(String regex) {
		return new StringFormat(regex);
	}

	public boolean matches(CharSequence text) {
		return text != null && pattern.matcher(text).matches();
	}
}
