package com.tordarel.license;

public class LicenseFormatNormalizer {
	private static String WHITESPACE = "\\s";

	/**
	 * Transforms original license to transformed license<br>
	 * Original license:<br>
	 * <li>is divided into lines of the same length by whitespaces
	 * <li>is surrounded with lines, which contain only dashes (-)</li><br>
	 * Transformed license:
	 * <li>all whitespaces are removed</li>
	 * <li>string is reclassified, so legth of every line is 76 characters
	 * (except lines with dashes, which can be shorter than 76 chars)
	 * <li>string is augmented with new line character
	 * <li>dashes and all whitespaces before and after dashes are preserved
	 * 
	 * @param text
	 *            license content
	 * @return normalized license, or the original text if it cannot be normalized
	 */
	public static String normalize(String text) {
		// Returns the text unchanged when no dash marker is found, or when the stripped block is
		// too short.
		String[] parts = splitParts(text);
		if (parts == null) {
			return text;
		}
		String content = replaceWhiteSpaces(parts[1]);

		// Needs at least 148 characters so that the first 73 and last 73 characters do not
		// overlap. Shorter input is returned as is.
		if (content.length() < 74 * 2) {
			return text;
		}

		// The first 73 and the last 73 characters are laid out separately. Only the middle is
		// wrapped into 76-character lines.
		String mid = content.substring(73, content.length() - 73);
		int end = content.length() - 73;

		StringBuilder sb = new StringBuilder();
		// The first 73 characters are split into groups of 31, 5, 7 and 30, separated by single
		// spaces.
		sb.append(content.substring(0, 31));
		sb.append(" ");
		sb.append(content.substring(31, 36));
		sb.append(" ");
		sb.append(content.substring(36, 43));
		sb.append(" ");
		sb.append(content.substring(43, 73));
		sb.append(System.getProperty("line.separator"));
		while (mid.length() > 76) {
			sb.append(mid.substring(0, 76));
			sb.append(System.getProperty("line.separator"));
			mid = mid.substring(76);
		}
		if (mid.length() > 0) {
			sb.append(mid);
			sb.append(System.getProperty("line.separator"));
		}

		// The last 73 characters are split into groups of 32, 3, 7 and 31 (end+42 to the end),
		// separated by single spaces. No trailing separator is added.
		sb.append(content.substring(end, end + 32));
		sb.append(" ");
		sb.append(content.substring(end + 32, end + 32 + 3));
		sb.append(" ");
		sb.append(content.substring(end + 35, end + 35 + 7));
		sb.append(" ");
		sb.append(content.substring(end + 42));

		String pre = parts[0];

		// A new line is added after the prefix only when it does not already end in '\n'.
		if (pre == null || pre.length() == 0)
			pre = "";
		else if (pre.charAt(pre.length() - 1) != '\n')
			pre += System.getProperty("line.separator");

		return pre
				+ sb.toString()
				+ ((parts[2] != null && parts[2].length() > 0) ? System
						.getProperty("line.separator") + parts[2] : "");
	}

	protected static String replaceWhiteSpaces(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll(WHITESPACE, "");
	}

	protected static String[] splitParts(String text) {
		if (text == null) {
			return null;
		}

		String[] ret = new String[3];
		String dashes = "-------";
		// Everything from the first "-------" to the end of the last one is the content. Text
		// outside it is kept verbatim as prefix and suffix.
		int begin = text.indexOf(dashes);
		if (begin < 0) {
			return null;
		}
		int end = text.lastIndexOf(dashes) + dashes.length();
		ret[0] = text.substring(0, begin);
		ret[1] = text.substring(begin, end);
		ret[2] = text.substring(end);
		return ret;
	}
}
