package com.tordarel.gui;

/**
 * Contains method detecting the type of a string value.
 * 
 */
public class ValueTypeDetector {
	
	private ValueTypeDetector() {}

	/**
	 * Detects the type of the string value. Returns
	 * a {@code String} representation of the type:
	 * "string", "integer", "long", "number".
	 * 
	 * @param string  the string value
	 * 
	 * @return a string representation of the type
	 */
	public static String detectType(String string) {
		// Tries the narrowest type first, so "5" is integer, "3000000000" is long and "1.5" or
		// "1e3" is number; anything unparsable, including null, is string.
		try {
			Integer.parseInt(string);
			return "integer"; //$NON-NLS-1$
		} catch (NumberFormatException e1) {
			try {
				Long.parseLong(string);
				return "long"; //$NON-NLS-1$
			} catch (NumberFormatException e2) {
				try {
					Double.parseDouble(string);
					return "number"; //$NON-NLS-1$
				} catch (NumberFormatException e3) {
					return "string"; //$NON-NLS-1$
				}
			}
		}
		
	}
}
