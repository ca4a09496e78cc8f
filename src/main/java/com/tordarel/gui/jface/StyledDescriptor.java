package com.tordarel.gui.jface;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * Provides colors or fonts for elements: the foreground color, the background color
 * and the font of the element.
 * 
 */
public interface StyledDescriptor {
	/**
	 * @return The foreground color or <code>null</code> for default color setting.
	 */
	public Color getForeground();
	
	/**
	 * @return The background color or <code>null</code> for default color setting.
	 */
	public Color getBackground();
	
	/**
	 * @return The font or <code>null</code> for default font setting.
	 */
	public Font getFont();
}
