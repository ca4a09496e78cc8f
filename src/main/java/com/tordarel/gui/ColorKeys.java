/*
 * Fixed RGB constants for gray, navy, purple, black and teal; as plain RGB values they allocate no
 * SWT Color resources.
 */
package com.tordarel.gui;

import org.eclipse.swt.graphics.RGB;

/**
 * A collection of hard-coded color definitions.
 */
public interface ColorKeys {
	public static final RGB GRAY = new RGB(128, 128, 128);
	public static final RGB NAVY = new RGB(0, 0, 128);
	public static final RGB PURPLE = new RGB(128, 0, 128);
	public static final RGB BLACK = new RGB(0, 0, 0);
	public static final RGB TEAL = new RGB(0, 128, 128);
}
