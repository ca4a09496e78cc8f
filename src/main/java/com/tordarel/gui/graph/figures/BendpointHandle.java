package com.tordarel.gui.graph.figures;

import org.eclipse.draw2d.BendpointLocator;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.handles.BendpointMoveHandle;

/**
 * Selection handle of an edge on the point of its route with the given index (0 is the source end); it is not
 * shown while the route has no such point (a plain edge's route has four points, one that runs backwards six).
 */
public class BendpointHandle extends BendpointMoveHandle {

	public BendpointHandle(ConnectionEditPart owner, int index) {
		super(owner, index, new BendpointLocator((Connection) owner.getFigure(), index) {
			@Override
			public void relocate(IFigure target) {
				// The route's point count depends on its shape, so visibility is rechecked on
				// every relocation.
				target.setVisible(getIndex() < getConnection().getPoints().size());
				// super.relocate reads the point at this index, so it runs only while the route
				// has that point.
				if (target.isVisible()) super.relocate(target);
			}
		});
	}
}
