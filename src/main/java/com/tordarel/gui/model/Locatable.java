package com.tordarel.gui.model;

import org.eclipse.draw2d.geometry.Point;

/**
 * A graph element placed on the canvas that can be moved (e.g. when pasted).
 */
public interface Locatable {

	Point getLocation();

	/**
	 * An implementation may move other elements too, as a group does with its components.
	 */
	void setLocation(Point location);
}
