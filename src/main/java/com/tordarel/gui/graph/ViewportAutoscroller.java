package com.tordarel.gui.graph;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ViewportAutoexposeHelper;

/**
 * Provides autoscro capability for graphical viewers.
 */
public class ViewportAutoscroller extends ViewportAutoexposeHelper {
    
    /** time in milis of last scroll */
    private long lastScrollTime = 0;
    
    /** Viewport to source area margins */
    private Insets threshold;
    
    /** Canvas bounding-box */
    private Rectangle canvasBounds = computeCanvasBounds();

    /**
     * Instantiates Autoscroller using default value for margins (18 pixels).
     * @param owner
     */
    public ViewportAutoscroller(GraphicalEditPart owner) {
        this(owner, new Insets(18));
    }

    /**
     * Instantiates Autoscroller using user defined margins.
     * @param owner
     * @param threshold
     */
    public ViewportAutoscroller(GraphicalEditPart owner, Insets threshold) {
        super(owner);

        this.threshold = threshold;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detect(Point where) {
        // Each new detection restarts step timing, so the first step scrolls by the minimum of 1.
        lastScrollTime = 0;
        Viewport port = findViewport(owner);
        // Rectangle.SINGLETON is a shared scratch instance; it is filled again on every call and
        // must not be kept.
        Rectangle rect = Rectangle.SINGLETON;
        port.getClientArea(rect);

        port.translateToParent(rect);
        port.translateToAbsolute(rect);

        // True only inside the client area but within the threshold margin of its edge, for
        // example within 18px by default.
        return (rect.contains(where) && !rect.crop(threshold).contains(where));
    }

    /**
     * Step backward/forward. Scrolls by an offset proportional to the time elapsed since the last step.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean step(Point where) {
        Viewport port = findViewport(owner);
        Rectangle rect = Rectangle.SINGLETON;
        port.getClientArea(rect);

        port.translateToParent(rect);
        port.translateToAbsolute(rect);

        int scrollOffset = 0;
        if (lastScrollTime == 0)
            lastScrollTime = System.currentTimeMillis();
        // Elapsed time is clamped to at least 1 ms. The scroll is half of it in pixels: 40 ms
        // gives 20px, and 0 or 1 ms gives 1px.
        long difference = Math.max(System.currentTimeMillis() - lastScrollTime, 1);

        scrollOffset = Math.max(1, (int) (difference / 2));
        lastScrollTime = System.currentTimeMillis();

        // Cropping makes getPosition report which margin the pointer lies in, and so the direction
        // to scroll.
        rect.crop(threshold);
        port.setViewLocation(computeScrolledLocation(rect.getPosition(where), port.getViewLocation(), scrollOffset,
                port.getClientArea()));

        return true;
    }

    /**
     * Computes the new location for the viewport given a scroll direction, current location and scroll amount.
     * 
     * @param region
     *            The results of getPosition()
     * @param loc
     *            The current location
     * @param scrollOffset
     *            The offset by which to scroll
     * @return The new location
     */
    private Point computeScrolledLocation(int region, Point loc, int scrollOffset, Rectangle viewport) {
        Point newLoc = new Point(loc);
        if ((region & PositionConstants.SOUTH) != 0)
            newLoc.y += scrollOffset;
        else if ((region & PositionConstants.NORTH) != 0)
            newLoc.y -= scrollOffset;
        if ((region & PositionConstants.EAST) != 0)
            newLoc.x += scrollOffset;
        else if ((region & PositionConstants.WEST) != 0)
            newLoc.x -= scrollOffset;
        
        // The new location is clamped so the view stays within the canvas bounds worked out from
        // the current range models. A viewport wider than the canvas ends at canvasBounds.x.
        canvasBounds = computeCanvasBounds();
        if (newLoc.x > canvasBounds.x + canvasBounds.width - viewport.width)
            newLoc.x = canvasBounds.x + canvasBounds.width - viewport.width;
        if (newLoc.x < canvasBounds.x)
            newLoc.x = canvasBounds.x;
        if (newLoc.y > canvasBounds.y + canvasBounds.height - viewport.height)
            newLoc.y = canvasBounds.y + canvasBounds.height - viewport.height;
        if (newLoc.y < canvasBounds.y)
            newLoc.y = canvasBounds.y;
        
        return newLoc;
    }
    
    /**
     * @return Rectangle canvasBounds
     */
    private Rectangle computeCanvasBounds() {
        // This runs as a field initializer, before the constructor body, and again on each
        // scroll step so later changes to the range models are seen.
        Viewport viewPort = findViewport(owner);
        
        int canvasWidth = Math.abs(viewPort.getHorizontalRangeModel().getMaximum() - viewPort.getHorizontalRangeModel().getMinimum()); 
        int canvasHeight = Math.abs(viewPort.getVerticalRangeModel().getMaximum() - viewPort.getVerticalRangeModel().getMinimum()); 
        
        return new Rectangle(viewPort.getHorizontalRangeModel().getMinimum(),
                viewPort.getVerticalRangeModel().getMinimum(),
                canvasWidth,
                canvasHeight);
    }

}
