/*
 * Routes every connection in a container around the container's children, treating the children as
 * obstacles and solving all paths together with draw2d's ShortestPathRouter. Connections are
 * queued in pendingConnections by invalidate and setConstraint. route does nothing unless
 * needsRouting is set; otherwise updatePaths moves queued connections into paths, the router
 * solves, and each changed connection gets the new points with its ends re-anchored. The obstacle
 * state in paths and figureBounds exists only while at least one path exists, and removing the
 * last connection discards it. RouterAwareLayoutManager must wrap the container's layout manager
 * so that obstacles follow children being added, moved and removed.
 */
package com.tordarel.gui.graph.figures;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.graph.Path;
import org.eclipse.draw2d.graph.ShortestPathRouter;

public final class ObstacleAvoidingRouter extends AbstractRouter {

	/**
	 * Forwards each call to the wrapped manager, and also tells the router about obstacle changes
	 * and pending routing.
	 */
	static public class RouterAwareLayoutManager implements LayoutManager {
		
		private final LayoutManager delegate;
		private final ObstacleAvoidingRouter router;
		
		public RouterAwareLayoutManager(LayoutManager delegate, ObstacleAvoidingRouter router) {
			super();
			this.delegate = delegate;
			this.router = router;
		}
		
		public Object getConstraint(IFigure child) {
			return delegate.getConstraint(child);
		}

		public Dimension getMinimumSize(IFigure container, int wHint, int hHint) {
			return delegate.getMinimumSize(container, wHint, hHint);
		}

		public Dimension getPreferredSize(IFigure container, int wHint, int hHint) {
			return delegate.getPreferredSize(container, wHint, hHint);
		}

		public void invalidate() {
			delegate.invalidate();
		}

		public void layout(IFigure container) {
			delegate.layout(container);
			// Revalidating one pending connection after layout makes route run for all queued
			// connections.
			router.revalidateFirstPending();
		}

		public void remove(IFigure child) {
			// The obstacle is removed using the child's current bounds before the delegate drops
			// it.
			router.removeObstacle(child);
			delegate.remove(child);
		}

		public void setConstraint(IFigure child, Object constraint) {
			delegate.setConstraint(child, constraint);
			// setConstraint is the hook through which new children become obstacles. Repeated
			// calls for a known child are ignored by addObstacle.
			router.addObstacle(child);
		}
		
	}
	
	/**
	 * Maps each connection to its constraint, which updatePaths reads as a List of Bendpoint.
	 */
	private Map constraints = new HashMap();
	/**
	 * Maps each child to the bounds copy last given to the path router. It serves as the old
	 * rectangle in updateObstacle, and it is null while no paths exist.
	 */
	private Map figureBounds;
	/**
	 * Maps each connection to its Path. It is null until the first connection is routed.
	 */
	private Map paths;
	/**
	 * Gates route; each state change that may alter a path sets it.
	 */
	private boolean needsRouting = false;

	private ShortestPathRouter pathRouter = new ShortestPathRouter();
	private IFigure container;
	private Set pendingConnections = new HashSet();

	private FigureListener figureListener = new FigureListener() {
		public void figureMoved(IFigure source) {
			Rectangle newBounds = source.getBounds().getCopy();
			if (pathRouter.updateObstacle((Rectangle) figureBounds
					.get(source), newBounds)) {
				// Revalidating one connection is enough to trigger a full solve, because route
				// handles every path in one pass.
				revalidateFirstPathConnection();
				needsRouting = true;
			}
			// The new bounds are always recorded, so the next move is compared against them.
			figureBounds.put(source, newBounds);
		}
	};

	/**
	 * Set while routing or revalidating from inside the router. It makes invalidate ignore the
	 * calls that revalidate triggers.
	 */
	private boolean isRouting;

	public ObstacleAvoidingRouter(IFigure container) {
		pathRouter = new ShortestPathRouter();
		this.container = container;
	}

	/**
	 * revalidate calls back into invalidate, and isRouting keeps that callback from queuing the
	 * connection as pending.
	 */
	void revalidateFirstPathConnection() {
		if (paths == null || paths.isEmpty())
			return;
		try {
			isRouting = true;
			((Connection) paths.keySet().iterator().next()).revalidate();
		} finally {
			isRouting = false;
		}
	}

	// Called from the layout manager and when initializing obstacles to add children as obstacles
	void addObstacle(IFigure child) {
		// Before any path exists, children are not tracked; initObstacles adds them all later.
		if (paths == null)
			return;
		if (figureBounds.containsKey(child))
			return;

		Rectangle bounds = child.getBounds().getCopy();
		pathRouter.addObstacle(bounds);
		figureBounds.put(child, bounds);
		child.addFigureListener(figureListener);
		needsRouting = true;
	}

	// Called from the layout manager and when clearing obstacles to remove an obstacle
	void removeObstacle(IFigure child) {
		if (paths == null)
			return;

		Rectangle bounds = child.getBounds().getCopy();
		// Removal uses the child's current bounds, which must match the rectangle the path router
		// holds.
		boolean change = pathRouter.removeObstacle(bounds);

		figureBounds.remove(child);
		child.removeFigureListener(figureListener);

		if (change) {
			needsRouting = true;
			revalidateFirstPathConnection();
		}
	}

	private void initObstacles() {
		figureBounds = new HashMap();
		for (int i = 0; i < container.getChildren().size(); i++)
			addObstacle((IFigure) container.getChildren().get(i));
	}

	private void clearObstacles() {
		if (figureBounds != null) {
			Iterator figureItr = figureBounds.keySet().iterator();
			while (figureItr.hasNext()) {
				IFigure child = (IFigure) figureItr.next();
				// The entry is removed through the iterator before removeObstacle, which also
				// removes it from the map. This avoids a concurrent modification while iterating.
				figureItr.remove();
				removeObstacle(child);
			}
			figureBounds = null;
		}
	}

	public Object getConstraint(Connection connection) {
		return constraints.get(connection);
	}

	public void invalidate(Connection connection) {
		// Calls caused by the router's own revalidation are dropped, so routing does not queue
		// itself again.
		if (isRouting)
			return;
		pendingConnections.add(connection);
		needsRouting = true;
	}

	/**
	 * Dropping the last path clears every obstacle and sets paths to null. The next queued
	 * connection then rebuilds the obstacle state from the container's children.
	 */
	public void remove(Connection connection) {
		if (paths != null) {
			Path path = (Path) paths.remove(connection);
			pathRouter.removePath(path);
			if (paths.isEmpty()) {
				clearObstacles();
				paths = null;
			} else {
				revalidateFirstPathConnection();
			}
		}
		pendingConnections.remove(connection);
		constraints.remove(connection);
		needsRouting = true;
	}

	private void revalidateFirstPending() {
		if (pendingConnections.isEmpty())
			return;
		((Connection) pendingConnections.iterator().next()).revalidate();
	}

	public void route(Connection conn) {
		if (!needsRouting)
			return;
		isRouting = true;
		updatePaths();
		needsRouting = false;
		// solve returns only the paths whose points changed, and only those connections are
		// updated.
		List updated = pathRouter.solve();
		for (int i = 0; i < updated.size(); i++) {
			Path path = (Path) updated.get(i);
			Connection current = (Connection) path.data;
			current.revalidate();
			
			PointList points = path.getPoints().getCopy();
			
			// The first and last bends serve as anchor references, so each end attaches on the
			// side facing its neighbouring bend. For points [s, b1, b2, e], ref1 is b1 and ref2 is
			// b2; for a straight [s, e], they are e and s.
			Point ref1 = new PrecisionPoint(points.getPoint(1));
			Point ref2 = new PrecisionPoint(points.getPoint( points.size() - 2) );
			
			// Anchors work in absolute coordinates, so the references are converted before the
			// lookup and the results are converted back after it.
			current.translateToAbsolute(ref1);
			current.translateToAbsolute(ref2);
			
			Point start = current.getSourceAnchor().getLocation( ref1 ).getCopy();
			Point end = current.getTargetAnchor().getLocation( ref2 ).getCopy();
			
			current.translateToRelative(start);
			current.translateToRelative(end);

			points.setPoint(start, 0);
			points.setPoint(end, points.size() - 1);
			current.setPoints(points);
		}
		isRouting = false;
	}

	private void updatePaths() {
		Iterator iter = pendingConnections.iterator();
		// Obstacles are built only when something is queued, so an idle router tracks no children.
		if (iter.hasNext() && paths == null) {
			paths = new HashMap();
			// Only init obstacles if we really have to route a connection
			initObstacles();
		}
		
		while (iter.hasNext()) {
			Connection conn = (Connection) iter.next();
			Path path = (Path) paths.get(conn);
			if (path == null) {
				path = new Path(conn);
				paths.put(conn, path);
				pathRouter.addPath(path);
			}

			List constraint = (List) getConstraint(conn);
			// A missing constraint is treated as no bendpoints.
			if (constraint == null)
				constraint = Collections.EMPTY_LIST;

			Point start = conn.getSourceAnchor().getReferencePoint().getCopy();
			Point end = conn.getTargetAnchor().getReferencePoint().getCopy();
			// Path coordinates are relative to the container, matching the obstacle bounds taken
			// from its children.
			container.translateToRelative(start);
			container.translateToRelative(end);

			path.setStartPoint(start);
			path.setEndPoint(end);
			if (!constraint.isEmpty()) {
				PointList bends = new PointList(constraint.size());
				for (int i = 0; i < constraint.size(); i++) {
					Bendpoint bp = (Bendpoint) constraint.get(i);
					bends.addPoint(bp.getLocation());
				}
				path.setBendPoints(bends);
			} else {
				path.setBendPoints(null);
			}

			// A path marked dirty by the new ends or bends keeps needsRouting set for the solve
			// that follows.
			needsRouting |= path.isDirty;
		}
		// Each queued connection is processed once per call.
		pendingConnections.clear();
	}

	public void setConstraint(Connection connection, Object constraint) {
		// Storing a constraint also queues the connection, so it is rerouted with the new bends.
		pendingConnections.add(connection);
		constraints.put(connection, constraint);
		needsRouting = true;
	}

}
