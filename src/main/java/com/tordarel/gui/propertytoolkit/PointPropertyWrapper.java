/*
 * Shows a draw2d point as a nested property source with two text parts, x and y, each shown as a
 * decimal string. Editing a part builds a new point from the parsed number and the other part's
 * current value, then hands it to the owning source under the stored id.
 */
package com.tordarel.gui.propertytoolkit;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Shows a point property as its x and y parts; a changed part sets a new point on the owning
 * property source.
 */
public class PointPropertyWrapper implements IPropertySource {

	private static final String X = "x", Y = "y";

	private final Point point;
	private final IPropertySource source;
	private final Object id;

	public PointPropertyWrapper(Point point, IPropertySource source, Object id) {
		this.point = point;
		this.source = source;
		this.id = id;
	}

	@Override
	public Object getEditableValue() {
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return new IPropertyDescriptor[] { new TextPropertyDescriptor(X, X), new TextPropertyDescriptor(Y, Y) };
	}

	@Override
	public Object getPropertyValue(Object part) {
		// Any id other than "x" reads y.
		return String.valueOf(X.equals(part) ? point.x : point.y);
	}

	@Override
	public boolean isPropertySet(Object part) {
		return true;
	}

	@Override
	public void resetPropertyValue(Object part) {
	}

	@Override
	public void setPropertyValue(Object part, Object value) {
		// Surrounding spaces are dropped; text that is not an integer makes parseInt throw
		// NumberFormatException before the source is touched.
		int v = Integer.parseInt(value.toString().trim());
		source.setPropertyValue(id, X.equals(part) ? new Point(v, point.y) : new Point(point.x, v));
	}

	@Override
	public String toString() {
		return "(" + point.x + ", " + point.y + ")";
	}

}
