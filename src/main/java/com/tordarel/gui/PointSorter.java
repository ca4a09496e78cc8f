/*
 * Returns a sorted copy of SWT points, ordering row by row for vertical orientation and column by
 * column otherwise.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.properties.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.graphics.Point;

public class PointSorter {
	public static List<Point> sortPoints(Collection<Point> points, Orientation orientation) {
		// Sorting works on a copy, so the caller's collection keeps its order.
		List<Point> pointsList = new ArrayList<Point>(points);
		
		Collections.sort(pointsList, new OrientationComparator(orientation));

		return pointsList;
	}
	private static class OrientationComparator implements Comparator<Point> {
		private Orientation orientation;

	
		public OrientationComparator(Orientation orientation) {
			this.orientation = orientation;
		}

	
		@Override
		public int compare(Point point1, Point point2) {

			if (Orientation.VERTICAL == orientation) {
				// Example: (5,1), (2,1), (0,3) sort to (2,1), (5,1), (0,3); any orientation other
				// than VERTICAL, including null, orders by x first.
				return ((point1.y == point2.y) ? (point1.x - point2.x) :
					(point1.y - point2.y));
			}
			else {
				return ((point1.x == point2.x) ? (point1.y - point2.y) :
					(point1.x - point2.x));
			}
			
		}
	}
}
