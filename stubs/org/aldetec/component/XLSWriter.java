// Stand-in for the engine's XLSWriter: the spreadsheet writer's component type.
package org.aldetec.component;

public class XLSWriter {
	public static final String COMPONENT_TYPE = "XLS_WRITER";
}
