/*
 * String building blocks for URL text: path markers, slashes and backslashes, bracket, query and
 * at-sign characters, the protocol delimiter and a sandbox scheme prefix.
 */
package com.tordarel.gui.dialog.url;

import org.aldetec.data.Defaults;

/**
 * URL components constants
 */
public class URLConstants {

	public static final String DOT = ".";
	public static final String PARENT_DIR = "..";
	public static final Object CURRENT_DIR = DOT;

	public static final String STD_SOURCE = "-";

	public static final String SLASH = "/";
	public static final String BACKSLASH = "\\";
	public static final String HASH = "#";
	public static final String COLON = ":";
	public static final String AT_SIGN = "@";

	public static final String RIGHT_BRACKET = ")";
	public static final String LEFT_BRACKET = "(";
	public static final String QUESTION = "?";

	public static final String DOUBLE_BACKSLASH = "\\\\";
	
	public static final String DOUBLE_SLASH = "//";

    /**
     * Taken from the shared defaults as a regular expression, which suits String.split; URLDialog
     * also appends it as is when it joins results.
     */
    public static final String URL_SEPARATOR = Defaults.DEFAULT_PATH_SEPARATOR_REGEX;

	public static final String PROTOCOL_DELIMITER = "://";
	
	public static final String SANDBOX_PROTOCOL = "sandbox";
	public static final String SANDBOX_URL_START = SANDBOX_PROTOCOL + PROTOCOL_DELIMITER;

}
