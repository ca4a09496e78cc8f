package com.tordarel.gui.model;

import java.io.Serializable;

import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * Bendpoint given by two dimensions and a weight rather than a fixed point. Readers must derive
 * the location, because getLocation has none.
 */
public class RelativeBendpoint implements Serializable, Bendpoint {

	/**
	 * Used when setWeight is never called.
	 */
	private float weight = 0.5f;
	private Dimension firstDimension;
	private Dimension secondDimension;

	/**
	 * Always returns <code>null</code>.
	 * 
	 * @see org.eclipse.draw2d.Bendpoint#getLocation()
	 */
	public Point getLocation() {
		return null;
	}

	/**
	 * Returns the first dimension of this bendpoint.
	 * 
	 * @return The first <code>Dimension</code>
	 */
	public Dimension getFirstDimension() {
		return firstDimension;
	}

	/**
	 * Returns the second dimension of this bendpoint.
	 * 
	 * @return The second <code>Dimension</code>
	 */
	public Dimension getSecondDimension() {
		return secondDimension;
	}

	/**
	 * Specifies both dimensions of this bendpoint.
	 * 
	 * @param dim1
	 *            The first dimension
	 * @param dim2
	 *            The second dimension
	 */
	public void setDimensions(Dimension dim1, Dimension dim2) {
		// Both dimensions are stored as given and stay null until this is called.
		firstDimension = dim1;
		secondDimension = dim2;
	}

	/**
	 * Returns the weight
	 * 
	 * @return The weight
	 */
	public float getWeight() {
		return weight;
	}

	/**
	 * Sets the weight
	 * 
	 * @param w
	 *            The weight
	 */
	public void setWeight(float w) {
		weight = w;
	}

}
