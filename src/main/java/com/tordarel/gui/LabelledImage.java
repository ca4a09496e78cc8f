package com.tordarel.gui;

import org.eclipse.swt.graphics.Image;

/**
 * Serves as a general wrapper for objects having a single image with specified label and tooltip.
 *
 */
public interface LabelledImage {

	/**
	 * Returns the title of this item.
	 */
	public String getLabel();
	
	/**
	 * Returns the tooltip of this item.
	 */
	public String getTooltip();
	
	/**
	 * Returns the icon of this item.
	 */
	public Image getImage();
	
}
