/*
 * Holds one shared set of SWT colours, given as RGB values, for highlighting CTL2 source; each
 * field is a public static constant created once when the class loads, so every scanner and viewer
 * reuses the same Color objects.
 */
package com.tordarel.gui.editors.ctl;

import org.eclipse.swt.graphics.Color;

/**
 * Colors of items in CTL2 source view.
 * 
 */
public class CtlColors {

	/**
	 * Each Color is built with a null device, which SWT takes as the current display; keyword and
	 * type, variable and field, and black and operator have equal RGB values but are separate
	 * objects.
	 */
	public static final Color black = new Color(null, 0, 0, 0);
	public static final Color comment = new Color(null, 63, 127, 95); /* dark green */
	public static final Color keyword = new Color(null, 127, 0, 5); /* dark red */
	public static final Color operator = new Color(null, 0, 0, 0);
	public static final Color type = new Color(null, 127, 0, 5);
	public static final Color number = new Color(null, 100, 70, 50);
	public static final Color string = new Color(null, 42, 0, 255);
	public static final Color function = new Color(null, 102, 0, 0);
	public static final Color constant = new Color(null, 25, 117, 25); 
	public static final Color separator = new Color(null, 127, 159, 191);
	public static final Color variable = new Color(null, 0, 0, 192);
	public static final Color field = new Color(null, 0, 0, 192);
	/** The same colors under the names the older CTL scanners use. */
	public static final Color keywordColor = keyword, typeColor = type, constantColor = constant, stringColor = string,
			commentColor = comment, defaultColor = black, functionColor = function, fieldColor = field;
}
