// Stand-in for the engine's CommentsProcessor: removes // and /* */ comments outside string literals.
package org.aldetec.util.string;

public class CommentsProcessor {

	public static String stripComments(String s) {
		return s.replaceAll("(?s)(\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*')|//[^\\n]*|/\\*.*?\\*/", "$1");
	}
}
