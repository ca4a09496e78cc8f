package com.tordarel.gui.editors;

/**
 * Which component types the community edition's graph editor supports.
 */
public class EditorSupport {

	/**
	 * Delegates to GraphSupportChecker; the answer depends only on the component type string.
	 */
	public static boolean isSupported(String componentType) {
		return GraphSupportChecker.isSupportedComponentType(componentType);
	}

}
