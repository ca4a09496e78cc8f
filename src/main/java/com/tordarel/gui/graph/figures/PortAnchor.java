package com.tordarel.gui.graph.figures;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Anchor placed at a fixed offset from one corner of the owner's bounds, chosen by leftSide and
 * topSide.
 */
public class PortAnchor extends AbstractConnectionAnchor {


	/** anchor is on left side of owner figure */
	public boolean leftSide = true;
	/** x offset from the side specified by leftSide */
	public int horizontalOffset;
	/** y offset from the upper side if on the upper side or from the bottom side 
	 * if on the bottom side (see topSide) */
	public int verticalOffset;
	/** anchor is on top side of owner figure */
	public boolean topSide = true;

	public PortAnchor(IFigure owner) {
		super(owner);
	}


	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.AbstractConnectionAnchor#ancestorMoved(org.eclipse.draw2d.IFigure)
	 */
	@Override
	public void ancestorMoved(IFigure ancestor) {
		// ignore moves of scalable and freeform layer ancestors
		if (ancestor instanceof ScalableFigure
				|| ancestor instanceof FreeformLayeredPane
				|| ancestor instanceof FreeformLayer)
			return;
		// Only other ancestors notify listeners; moves of scaling or freeform layers are ignored.
		super.ancestorMoved(ancestor);
	}
	
	private boolean multiPort;

	public boolean isMultiPort() {
		return multiPort;
	}

	public void setMultiPort(boolean multiPort) {
		this.multiPort = multiPort;
	}


	@Override
	public Point getLocation(Point reference) {
		Rectangle r = getOwner().getBounds();
		//x = 0: -1; x = width: width -1
		int y = topSide  ? r.y + verticalOffset : r.bottom() - 1 - verticalOffset;
		int x = leftSide ? r.x + horizontalOffset : r.right() - 1 - horizontalOffset;
		Point p= new PrecisionPoint(x, y);
		// The point is converted to absolute coordinates, as connection routing expects.
		getOwner().translateToAbsolute(p);
		return p;
	}
	
	public Point getReferencePoint(){
		// The reference point is the anchor location itself, independent of any reference.
		return getLocation(null);
	}


	/**
	 * @param offsetH the horizontal offset to set
	 */
	public void setHorizontalOffset(int offsetH) {
		horizontalOffset = offsetH;
		// Listeners are notified so attached connections re-route at once.
		fireAnchorMoved();
	}

	/**
	 * @param offsetV the vertical offset to set
	 */
	public void setVerticalOffset(int offsetV) {
		verticalOffset = offsetV;
		fireAnchorMoved();
	}

}
