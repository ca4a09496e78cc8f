package com.tordarel.gui.editors.metadata;

import org.eclipse.swt.graphics.Image;

/**
 * Property descriptor that supplies the icon and the display text (tooltip) of its property entry.
 */
public interface DisplayPropertyDescriptor {

	public Image getIcon();

	public String getDisplayValue();

}
