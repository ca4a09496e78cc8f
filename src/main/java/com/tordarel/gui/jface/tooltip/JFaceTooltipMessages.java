/*
 * Message holder: the static initializer has NLS fill each public static String field from the
 * entry of the same name in the bundle named by BUNDLE_NAME. The private constructor keeps it from
 * being instantiated.
 */
package com.tordarel.gui.jface.tooltip;

import org.eclipse.osgi.util.NLS;

public class JFaceTooltipMessages extends NLS {
	
	/**
	 * Base name of the properties bundle that NLS looks up on the classpath.
	 */
	private static final String BUNDLE_NAME = "com.tordarel.gui.jface.tooltip.JFaceTooltipMessages"; //$NON-NLS-1$

	public static String TooltipUtils_cannotLoadHTMLFile;
	public static String TooltipUtils_cannotloadHTMLHeadFile;
	public static String TooltipUtils_cannotLoadIcon;
	public static String TooltipUtils_componentDecsription;
	public static String TooltipUtils_failedToCloseFile;
	public static String TooltipUtils_inputPorts;
	public static String TooltipUtils_metadata;
	public static String TooltipUtils_notConnected;
	public static String TooltipUtils_notSet;
	public static String TooltipUtils_outputPorts;
	public static String TooltipUtils_setProperties;
	public static String TooltipUtils_sourceComponent;
	public static String TooltipUtils_targetComponent;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, JFaceTooltipMessages.class);
	}

	private JFaceTooltipMessages() {}
	
	
}
