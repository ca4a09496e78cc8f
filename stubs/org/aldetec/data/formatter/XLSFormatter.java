// Stand-in for the engine's XLSFormatter: only its spreadsheet type choice is used by the plug-in.
package org.aldetec.data.formatter;

public class XLSFormatter {

	public enum XLSType {
		AUTO, XLS, XLSX;

		/** AUTO for an empty or unknown name. */
		public static XLSType valueOfIgnoreCase(String name) {
			for (XLSType t : values()) {
				if (t.name().equalsIgnoreCase(name)) return t;
			}
			return AUTO;
		}
	}
}
