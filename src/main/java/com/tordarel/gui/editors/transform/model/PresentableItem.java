package com.tordarel.gui.editors.transform.model;

import org.eclipse.swt.graphics.Image;

/**
 * Interface for classes which are displayed as a simple label with an icon
 * in front of it.
 * 
 *
 */
public interface PresentableItem {
	
	public java.lang.String getText();

	public Image getIcon();
	
	public java.lang.String getDescription();

}
