/*
 * String helpers for paths: normalizing through Eclipse Path, turning null into "", and adding or
 * removing a single leading or trailing slash.
 */
package com.tordarel.gui.utils;

import org.eclipse.core.runtime.Path;

public class FileUtils {
	public static String normalizeFilePath(String path) {
		return path == null ? "" : new Path(path).toString();
	}
	
	public static String appendTrailingSlash(String fileURL) {
		if (fileURL.length() != 0 && fileURL.charAt(fileURL.length() - 1) != '/') 
			return fileURL + '/';
		else
			return fileURL;
	}
	
	/**
	 * Removes at most one slash, so "a/b//" becomes "a/b/"; an empty string is returned unchanged.
	 */
	public static final String removeFinalSlashIfNecessary(String address) {
		int end = address.length() - 1;
		if (end >= 0 && address.charAt(end) == '/') {
			return address.substring(0, end);
		}
		return address;
	}

	public static String prependLeadingSlash(String s) {
		if (s.length() == 0 || s.charAt(0) != '/')
			s = '/' + s;
		return s;
	}

}
