/*
 * Places a figure along a draw2d connection as ConnectionLocator does, then shifts it by a fixed
 * pixel offset.
 */
package com.tordarel.gui.utils;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * A {@link ConnectionLocator} variation with additional translation
 * 
 */
public class OffsetConnectionLocator extends ConnectionLocator {

	protected int xTranslation;
	protected int yTranslation;
	
	/**
	 * Leaves both translations at zero, so it acts as a plain ConnectionLocator until a setter is
	 * called.
	 */
	public OffsetConnectionLocator(Connection c, int align) {
		super(c, align);
	}

	public OffsetConnectionLocator(Connection c, int align, int xTranslation, int yTranslation) {
		super(c, align);
		this.xTranslation = xTranslation;
		this.yTranslation = yTranslation;
	}

	@Override
	protected Point getLocation(PointList points) {
		Point ret = super.getLocation(points);
		// Shifts the base location in place, so an offset of (5, -3) moves a point at (100, 40) to
		// (105, 37).
		return ret.translate(xTranslation, yTranslation);
	}
	
	public void setXTranslation(int xTranslation) {
		this.xTranslation = xTranslation;
	}

	public void setYTranslation(int yTranslation) {
		this.yTranslation = yTranslation;
	}
	
}
