package com.tordarel.gui.graph.figures;

import com.tordarel.gui.model.Connector;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Draws the automatic (right-angled) edge style from the edge's anchors: one jog midway, or a loop
 * of four bendpoints when it runs backwards. The bendpoints an edge keeps from a time it was manual
 * are the manual router's (ConnectorEditPart offers no handles for them here) and are not used.
 */
public class BendpointRouter extends AbstractRouter {

	private final Connector connector;
	private final Connection connection;

	public BendpointRouter(Connector connector, Connection connection) {
		this.connector = connector;
		this.connection = connection;
	}

	public void route(Connection conn) {
		// Copies are translated so the anchors' own points stay unchanged.
		Point start = getStartPoint(conn).getCopy();
		Point end = getEndPoint(conn).getCopy();
		connection.translateToRelative(start);
		connection.translateToRelative(end);
		PointList points = conn.getPoints();
		points.removeAllPoints();
		points.addPoint(start);
		// Forward edge: one vertical jog at mid x. Start (0,10) and end (100,50) give (0,10),
		// (50,10), (50,50), (100,50).
		if (start.x < end.x) {
			int midx = (start.x + end.x) / 2;
			points.addPoint(midx, start.y);
			points.addPoint(midx, end.y);
		} else {
			// Backward edge: leaves 20 px right of the source, crosses at mid y, enters 20 px left
			// of the target, six points in all.
			int midy = (start.y + end.y) / 2;
			points.addPoint(start.x + 20, start.y);
			points.addPoint(start.x + 20, midy);
			points.addPoint(end.x - 20, midy);
			points.addPoint(end.x - 20, end.y);
		}
		points.addPoint(end);
		conn.setPoints(points);
	}
}
