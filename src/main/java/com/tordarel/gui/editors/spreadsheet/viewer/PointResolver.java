package com.tordarel.gui.editors.spreadsheet.viewer;

import org.eclipse.swt.graphics.Point;

/**
 * A method interface for mapping a Grid point (spreadsheet cell) into
 * a logical element. The concrete element is to be resolved by
 * implementation in resolve() method.
 * 
 * @param <T>
 *            The logical element type.
 */
public interface PointResolver<T> {

    /**
     * Returns logical element corresponding to given viewer point.
     * 
     * @param point
     *            the viewer point to be resolved.
     * @return Logical element for the given point.
     */
    public T resolve(Point point);
}
