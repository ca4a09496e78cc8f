// Stand-in for the engine's FileURLParser: splits nested file URLs such as "zip:(inner.zip)#entry" or "ftp:(proxy://p:3128)//host/path".
package org.aldetec.util.file;

import org.aldetec.enums.ArchiveType;

public class FileURLParser {

	/** The text inside the first "protocol:(...)" bracket, or null. */
	public static String getInnerAddress(String url) {
		int start = url.indexOf(":(");
		if (start < 0) return null;
		for (int i = start + 2, depth = 1; i < url.length(); i++) {
			if (url.charAt(i) == '(') depth++;
			else if (url.charAt(i) == ')' && --depth == 0) return url.substring(start + 2, i);
		}
		return null;
	}

	/** The innermost bracketed address, or the url itself when it has none. */
	public static String getMostInnerAddress(String url) {
		for (String inner = getInnerAddress(url); inner != null; inner = getInnerAddress(url)) url = inner;
		return url;
	}

	/** The url with its bracketed inner address removed. */
	public static String getOuterAddress(String url) {
		String inner = getInnerAddress(url);
		return inner == null ? url : url.replace("(" + inner + ")", "");
	}

	public static boolean isArchiveURL(String url) {
		return url != null && url.matches("(?s)(zip|gzip|tar|tgz):\\(.*");
	}

	/** The path or server address inside any archive wrappers. */
	public static String getSimplePathOrServer(String url) {
		while (isArchiveURL(url)) url = getInnerAddress(url);
		return url;
	}

	/** The archive type of an archive url; fills inner with the archive address and anchor with the entry after '#'. */
	public static ArchiveType getArchiveType(String url, StringBuilder inner, StringBuilder anchor) {
		if (!isArchiveURL(url)) return null;
		String in = getInnerAddress(url);
		inner.append(in);
		String rest = url.substring(url.indexOf(in) + in.length() + 1);
		if (rest.startsWith("#")) anchor.append(rest.substring(1));
		return ArchiveType.valueOf(url.substring(0, url.indexOf(':')).toUpperCase());
	}
}
