/*
 * Bendpoint edit policy for connector edges. Create and move requests become commands carrying the
 * request location in connection-relative coordinates, plus its offsets from the source and target
 * anchor reference points. Delete requests carry the location as given. Selection shows creation
 * handles on segment indexes chosen by whether the target lies right of the source. During a drag,
 * create feedback rewrites the two bendpoints around the dragged segment in the Connector model
 * and in the figure's routing constraint, which keeps the segment horizontal or vertical and
 * records axis locks on the model.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.BendpointCreateCommand;
import com.tordarel.gui.commands.BendpointDeleteCommand;
import com.tordarel.gui.commands.MoveBendpointCommand;
import com.tordarel.gui.model.Connector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.handles.BendpointCreationHandle;
import org.eclipse.gef.requests.BendpointRequest;

/**
 * EditPolicy for connection bendpoints.
 */
public class ConnectorBendpointEditPolicy extends BendpointEditPolicy {
	
	@SuppressWarnings("unchecked")
	private static final List bendpointCache = new ArrayList();
	
	/**
	 * The command gets the location, both offsets, the connector model of the request's source
	 * part, and the request index as the bendpoint slot.
	 */
	protected Command getCreateBendpointCommand(BendpointRequest request) {
		BendpointCreateCommand command = new BendpointCreateCommand();
		Point loc = request.getLocation();
		// location relative to the connection
		Connection conn = getConnection();
		// translateToRelative changes the point in place, so loc is already relative when it is
		// stored.
		conn.translateToRelative(loc);
		command.setLocation(loc);
		// offsets from the source and target anchor reference points
		Point s = getConnection().getSourceAnchor().getReferencePoint();
		Point t = getConnection().getTargetAnchor().getReferencePoint();
		conn.translateToRelative(s);
		conn.translateToRelative(t);
		// Each offset is loc minus an anchor point, e.g. loc (120,80), source (100,50) and target
		// (200,90) give (20,30) and (-80,-10).
		command.setDimensions(loc.getDifference(s), loc.getDifference(t));
		command.setConnector((Connector) request.getSource().getModel());
		command.setIndex(request.getIndex());
		return command;
	}

	/**
	 * Same computation as for creation, but the result goes to a MoveBendpointCommand for the
	 * bendpoint at the request index.
	 */
	protected Command getMoveBendpointCommand(BendpointRequest request) {
		MoveBendpointCommand command = new MoveBendpointCommand();
		Point loc = request.getLocation();
		// location relative to the connection
		Connection conn = getConnection();
		conn.translateToRelative(loc);
		command.setLocation(loc);
		// offsets from the source and target anchor reference points
		Point s = getConnection().getSourceAnchor().getReferencePoint();
		Point t = getConnection().getTargetAnchor().getReferencePoint();
		conn.translateToRelative(s);
		conn.translateToRelative(t);
		command.setDimensions(loc.getDifference(s), loc.getDifference(t));
		command.setConnector((Connector) request.getSource().getModel());
		command.setIndex(request.getIndex());
		return command;
	}

	protected Command getDeleteBendpointCommand(BendpointRequest request) {
		BendpointDeleteCommand command = new BendpointDeleteCommand();
		Point loc = request.getLocation();
		// The location is passed without translation into relative coordinates.
		command.setLocation(loc);
		command.setConnector((Connector) request.getSource().getModel());
		command.setIndex(request.getIndex());
		return command;
	}

	@SuppressWarnings("unchecked")
	protected List createSelectionHandles() {
		List list = new ArrayList();
		
		// The handles shown are those built by createEndpointHandles.
		list = createEndpointHandles();
		
		return list;

	}
	
	/**
	 * Always reports the routing as unlocked.
	 * 
	 * @return false
	 */
	private boolean isRoutingLocked() {
		List bendpoints = (List) getConnection().getRoutingConstraint();
		getConnection().getPoints();
		return false;
	}

	@SuppressWarnings("unchecked")
	private List createPointHandles() {
		List handleList = new ArrayList();
		
		ConnectionEditPart connEP = (ConnectionEditPart) getHost();
		
		PointList pList = getConnection().getPoints();
		
		// A polyline of n points has n-1 segments, so this yields one handle per segment.
		for (int i = 0; i < pList.size()-1; i++) {
			handleList.add(new BendpointCreationHandle(connEP, 0, i));
		}
	
		return handleList;
	}
	
	    @SuppressWarnings("unchecked")
	    private List createEndpointHandles() {
	        List handleList = new ArrayList();
			
			BendpointCreationHandle handle;
			ConnectionEditPart connEP = (ConnectionEditPart) getHost();
		
			// Get connection from the host (ConnectionEditPart)					
			PointList pList=getConnection().getPoints();
			
			// Only the x of the end points is compared: first x 10 and last x 200 give one handle
			// on segment 1; a last x equal to or less than the first gives handles on segments 1,
			// 2 and 3. SIZEWE cursors mark left-right drags and SIZENS up-down drags.
			if (pList.getLastPoint().x > pList.getFirstPoint().x) {
				
				// target lies to the right of the source: one horizontal handle
				
				handle = new BendpointCreationHandle(connEP, 1);
				handle.setCursor(Cursors.SIZEWE);
				handleList.add(handle);

			}
			else {

				// otherwise three handles: horizontal, vertical, horizontal
				
				handle = new BendpointCreationHandle(connEP, 1);
				handle.setCursor(Cursors.SIZEWE);
				handleList.add(handle);
				handle = new BendpointCreationHandle(connEP, 2);
				handle.setCursor(Cursors.SIZENS);
				handleList.add(handle);
				handle = new BendpointCreationHandle(connEP, 3);
				handle.setCursor(Cursors.SIZEWE);
				handleList.add(handle);

			}

	        return handleList;
	    }
	
	

	/**
	 * Stores absolute bendpoints for the dragged segment both in the connector
	 * model and in the routing constraint of the connection.
	 */
	protected void showCreateBendpointFeedback(BendpointRequest request) {
		// A copy of the request location, made relative to the figure that owns the target anchor.
		Point loc = new Point(request.getLocation());
		((PolylineConnection) (((ConnectionEditPart) getHost()).getFigure())).getTargetAnchor().getOwner().translateToRelative(loc);    
		
		List bendpoints = (List) getConnection().getRoutingConstraint();
		
		PointList points = getConnection().getPoints();
		
		AbsoluteBendpoint apFirst;
		AbsoluteBendpoint apLast;
		// The dragged segment runs from point index to point index+1 of the current polyline.
		Point before = points.getPoint(request.getIndex());
		Point after = points.getPoint(request.getIndex()+1);
		// Equal x at both ends means a vertical segment, and both new bendpoints take the mouse x
		// so it stays vertical, e.g. segment (50,10)-(50,90) dragged to x=70 gives (70,10) and
		// (70,90).
		if ( before.x == after.x ) {
			// vertical line
			apFirst = new AbsoluteBendpoint(new Point(loc.x, before.y));
			apLast  = new AbsoluteBendpoint(new Point(loc.x, after.y));
			// The new x goes into the first Y lock if that lock is unset or holds this segment's
			// old x. Otherwise it goes into the second Y lock under the same rule, and if both
			// locks hold other values nothing is recorded.
			if ( !((Connector)((ConnectionEditPart)getHost()).getModel()).hasFirstYLock() || 
				 before.x == ((Connector)((ConnectionEditPart)getHost()).getModel()).getFirstYLock() ) {
				((Connector)((ConnectionEditPart)getHost()).getModel()).setFirstYLock(loc.x);
			} else if ( !((Connector)((ConnectionEditPart)getHost()).getModel()).hasSecondYLock() || 
					    before.x == ((Connector)((ConnectionEditPart)getHost()).getModel()).getSecondYLock() ) {
					((Connector)((ConnectionEditPart)getHost()).getModel()).setSecondYLock(loc.x);
			}			
		} else {
			// horizontal
			apFirst = new AbsoluteBendpoint(new Point(before.x, loc.y));
			// For a horizontal segment both bendpoints take the mouse y, e.g. (10,40)-(90,40)
			// dragged to y=60 gives (10,60) and (90,60), and the X lock records that y.
			apLast  = new AbsoluteBendpoint(new Point(after.x, loc.y));
			((Connector)((ConnectionEditPart)getHost()).getModel()).setXLock(loc.y);
		}
		
		// The model slot is the request index minus one; an existing slot is overwritten and a
		// missing one is inserted, e.g. index 2 with one stored bendpoint inserts at 1.
		if (((Connector)((ConnectionEditPart)getHost()).getModel()).getBendpointsCount() > (request.getIndex() - 1))
			((Connector)((ConnectionEditPart)getHost()).getModel()).setBendpoint((request.getIndex() - 1), apFirst);
		else
			((Connector)((ConnectionEditPart)getHost()).getModel()).addBendpoint((request.getIndex() - 1), apFirst);

		// Same rule at the request index, tested after the first write so the count already
		// includes it; in the example above the count is 2, so apLast is inserted at 2.
		if (((Connector)((ConnectionEditPart)getHost()).getModel()).getBendpointsCount() > (request.getIndex()))
			((Connector)((ConnectionEditPart)getHost()).getModel()).setBendpoint(request.getIndex(), apLast);
		else
			((Connector)((ConnectionEditPart)getHost()).getModel()).addBendpoint(request.getIndex(), apLast);


		// With no routing constraint yet, the list is built from the model's bendpoints, which
		// already hold the two just written.
		if (bendpoints == null) {
			bendpoints = new ArrayList();
			Iterator iter = ((Connector)((ConnectionEditPart)getHost()).getModel()).bendpoints();
			while (iter.hasNext()) {
				AbsoluteBendpoint bp = (AbsoluteBendpoint)iter.next();
				bendpoints.add(bp);
			}
		}
		
		
		// Both slots must already exist in the list, or set throws IndexOutOfBoundsException.
		bendpoints.set(request.getIndex() - 1, apFirst);
		bendpoints.set(request.getIndex(), apLast);

		// The updated list is handed back to the connection as its routing constraint.
		getConnection().setRoutingConstraint(bendpoints);
	}
}
