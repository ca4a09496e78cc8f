package com.tordarel.gui.graph.figures;

import com.tordarel.gui.model.Connector;

import java.util.ArrayList;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Routes a connection with orthogonal jogs. A forward going connection has one
 * jog in the middle; a backward going connection loops around using four
 * bendpoints. Segment positions may be fixed by the locks of the connector.
 */
public class NextConnectionRouter extends AbstractRouter {
	
	/**
	 * Endpoints from the previous route in connection-relative coordinates, used to detect a
	 * whole-connection move.
	 */
	private Point previousSource;
	private Point previousTarget;
	
	private Connector connector;

	public NextConnectionRouter(Connector connector) {
		this.connector = connector;
	}

	public void route(Connection conn) {
		Point source = conn.getSourceAnchor().getReferencePoint();
		Point target = conn.getTargetAnchor().getReferencePoint();

		// Start at the source anchor.
		PointList points = conn.getPoints();
		// The connection's own point list is cleared and refilled in place.
		points.removeAllPoints();
		Point start = source.getCopy();
		conn.translateToRelative(start);
		points.addPoint(start);
		Point end = target.getCopy();
		conn.translateToRelative(end);
		
		// if it is the first time a connection is made, set the old points, so they are not null
		if (previousSource == null || previousTarget == null) {
			previousSource = start;
			previousTarget = end;
		}
		
		//Calculate how much the current connection has moved
		Dimension sourceDiff = start.getDifference(previousSource);
		Dimension targetDiff = end.getDifference(previousTarget);
		
		// the locks are moved only when both ends moved by the same offset
		if (sourceDiff.equals(targetDiff) && (sourceDiff.width != 0 || sourceDiff.height != 0)) {
			// Y locks hold x positions of vertical segments and the X lock holds the y of the
			// horizontal one, so the width feeds the Y locks.
			int yDispl = sourceDiff.width;
			int xDispl = sourceDiff.height;

			// shift the locked segments along with the connection
			if (connector.hasFirstYLock())
				connector.setFirstYLock(connector.getFirstYLock() + yDispl);
			if (connector.hasSecondYLock())
				connector.setSecondYLock(connector.getSecondYLock() + yDispl);
			if (connector.hasXLock())
				connector.setXLock(connector.getXLock() + xDispl);
		}
		
		// remember the old points
		previousSource = start;
		previousTarget = end;

		// Compares the absolute reference points, while the points added below are relative.
		if (source.x < target.x) {
			if (connector.hasFirstYLock()) {
				Point p1 = new Point(connector.getFirstYLock(), start.y);
				points.addPoint(p1);

				Point p2 = new Point(connector.getFirstYLock(), end.y);
				points.addPoint(p2);
			} else {
				// Without a lock the jog sits midway, e.g. start 100 and end 300 give x 200.
				int midx = (start.x + end.x) / 2;

				Point p1 = new Point(midx, start.y);
				points.addPoint(p1);

				Point p2 = new Point(midx, end.y);
				points.addPoint(p2);
			}
			points.addPoint(end);
		} else {
			// backward connection: loop around with four bendpoints
			ArrayList<Bendpoint> bps = new ArrayList<Bendpoint>();
			Point p1 = new Point();
			
			p1.y = start.y;
			if (connector.hasFirstYLock()) {
				p1.x = connector.getFirstYLock();
			} else{
				p1.x = start.x + 20;				
			}
			points.addPoint(p1);
			bps.add(new AbsoluteBendpoint(p1));
			
			Point p2 = new Point();
			p2.x = p1.x;
			if (connector.hasXLock()) {
				p2.y = connector.getXLock();
			} else {
				p2.y = (start.y + end.y) / 2;
			}
			points.addPoint(p2);
			bps.add(new AbsoluteBendpoint(p2));
			
			Point p3 = new Point();
			p3.y = p2.y;
			if (connector.hasSecondYLock()) {
				p3.x = connector.getSecondYLock();
			} else{
				p3.x = end.x - 20;				
			}

			points.addPoint(p3);
			bps.add(new AbsoluteBendpoint(p3));

			Point p4 = new Point();
			p4.x = p3.x;
			p4.y = end.y;
			points.addPoint(p4);
			bps.add(new AbsoluteBendpoint(p4));

			points.addPoint(end);
		}
	}
}
