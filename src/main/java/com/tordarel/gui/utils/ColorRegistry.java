package com.tordarel.gui.utils;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.RGB;

/**
 * Wrapper class for JFaceResources ColorRegistry.
 * Initializes the colors upon first evocation.
 *  
 */
public class ColorRegistry {
	
	/**
	 * Color key for distinctive highlighting
	 */
	public static final String HIGHLIGHT_COLOR_KEY = ColorRegistry.class.getName() + "distinctive.highlight";
	
	/**
	 * Color key for tooltip background
	 */
	public static final String TOOLTIP_BACKGROUND_COLOR_KEY = ColorRegistry.class.getName() + "tooltip.background.color"; //$NON-NLS-1$
	
	/**
	 * Color key for tooltip foreground
	 */
	public static final String TOOLTIP_FOREGROUND_COLOR_KEY = ColorRegistry.class.getName() + "tooltip.foreground.color"; //$NON-NLS-1$
	
	/**
	 * Color key for the background of index columns
	 */
	public static final String BACKGROUND_COLOR = ColorRegistry.class.getName() + "index.background.color"; //$NON-NLS-1$

	/**
	 * Color keys for the record number column of data record tables
	 */
	public static final String RECORD_NUMBER_BACKGROUND = ColorRegistry.class.getName() + "record.number.background"; //$NON-NLS-1$
	public static final String RECORD_NUMBER_FOREGROUND = ColorRegistry.class.getName() + "record.number.foreground"; //$NON-NLS-1$

	static {
		// These keys are not compile-time constants, so reading any of them loads this class and
		// runs this registration. The key is the class name followed directly by the suffix, with
		// no separator.
		JFaceResources.getColorRegistry().put(HIGHLIGHT_COLOR_KEY, new RGB(255, 255, 191));
		JFaceResources.getColorRegistry().put(TOOLTIP_BACKGROUND_COLOR_KEY, new RGB(255, 255, 225));
		JFaceResources.getColorRegistry().put(TOOLTIP_FOREGROUND_COLOR_KEY, new RGB(0, 0, 0));
		JFaceResources.getColorRegistry().put(BACKGROUND_COLOR, new RGB(240, 240, 240));
		JFaceResources.getColorRegistry().put(RECORD_NUMBER_BACKGROUND, new RGB(240, 240, 240));
		JFaceResources.getColorRegistry().put(RECORD_NUMBER_FOREGROUND, new RGB(96, 96, 96));
	}
	
	/**
	 * This is the shared JFace registry. Reaching it through this method guarantees the colors
	 * above are registered.
	 */
	public static org.eclipse.jface.resource.ColorRegistry getColorRegistry() {
		return JFaceResources.getColorRegistry();
	}

}
