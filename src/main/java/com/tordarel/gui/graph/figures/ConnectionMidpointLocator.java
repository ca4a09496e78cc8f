package com.tordarel.gui.graph.figures;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Places a decoration at the middle of the whole edge, measured along its length whatever its
 * points, and the given gap in pixels above the line there.
 */
public class ConnectionMidpointLocator extends ConnectionLocator {

	public ConnectionMidpointLocator(Connection connection, int gap) {
		super(connection, MIDDLE);
		setRelativePosition(PositionConstants.NORTH);
		setGap(gap);
	}

	@Override
	protected Point getLocation(PointList points) {
		// Total length, summed over all segments.
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += points.getPoint(i - 1).getDistance(points.getPoint(i));
		}
		// walks the segments until half of the length is used up
		double rest = length / 2;
		// Points (0,0), (10,0), (10,30): length 40, half 20; the first segment uses 10, and 10
		// along the second gives (10,10).
		for (int i = 1; i < points.size(); i++) {
			Point a = points.getPoint(i - 1), b = points.getPoint(i);
			double segment = a.getDistance(b);
			// Zero-length segments are skipped, avoiding a division by zero.
			if (rest <= segment && segment > 0) {
				return new Point(a.x + (int) Math.round((b.x - a.x) * rest / segment),
						a.y + (int) Math.round((b.y - a.y) * rest / segment));
			}
			rest -= segment;
		}
		// Reached with no points, or when all points coincide.
		return points.size() > 0 ? points.getFirstPoint() : new Point();
	}
}
