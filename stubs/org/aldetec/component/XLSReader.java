// Stand-in for the engine's XLSReader: the spreadsheet reader's component type.
package org.aldetec.component;

public class XLSReader {
	public static final String COMPONENT_TYPE = "XLS_READER";
}
