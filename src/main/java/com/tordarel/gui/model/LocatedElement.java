package com.tordarel.gui.model;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * Provides access to element location and dimension.  
 */
public interface LocatedElement {
	/**
	 * @return The element dimension.
	 */
	Dimension getSize();

	/**
	 * @return The element location.
	 */
	Point getLocation();

	/**
	 * Sets the element location.
	 * 
	 * @param p The location.
	 */
	void setLocation(Point p);
}
