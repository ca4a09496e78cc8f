package com.tordarel.gui;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Detects whitespace characters for the XML scanners.
 */
public class WhitespaceDetector implements IWhitespaceDetector {

	public boolean isWhitespace(char c) {
		// Counts tabs, line breaks and other Java whitespace, but not the non-breaking space.
		return Character.isWhitespace(c);
	}
}
