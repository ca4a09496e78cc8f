package com.tordarel.gui.editors.transform;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;

/**
 * Bezier Curves.
 * 
 * Computing of cosine curve points and drawing of a cubic bezier curve
 */
public class BezierCurve {
	// the curve itself is represented only as a array of integers which are to be used as y-coordinates for some x point

	// cosine values, computed lazily on first use
	private double[] cosines;

	int steps;

	/**
	 * centerWidth sets how many cosine samples are stored.
	 */
	public BezierCurve(int centerWidth) {
		steps = centerWidth;
	}

	// compute the 'normalized' cosine for generating the unit cosine curve
	private void initCosines(int w) {
		// A double divisor keeps i / width a fraction instead of an integer division.
		double width = w; // I need doubles for proper 1/W
		cosines = new double[steps];
		// Samples run from cos(0)=1 towards cos(pi). With width 4, r is 0, 0.25, 0.5, 0.75.
		for (int i = 0; i < steps; i++) {
			double r = i / width; // I need fraction, not div
			cosines[i] = Math.cos(Math.PI * r);
		}
	}

	/**
	 * For a given rectangular area <startx,starty, endx,endy>, return a set of Y-coordinates forming a discrete
	 * approximation of cosine curve for this area. This curve is passing through the two corners of rectange - the
	 * bottom most and the top most.
	 * 
	 * @param startx
	 * @param starty
	 * @param endx
	 * @param endy
	 * @return y-coordinates, one for each x from startx up to endx
	 */
	public int[] computePoints(int startx, int starty, int endx, int endy) {
		// The cosines are computed only on the first call and with that call's width. Later calls
		// reuse them, so their width must not exceed steps.
		if (cosines == null) initCosines(endx - startx);
		double height = endy - starty;
		height /= 2.0;

		int width = endx - startx;
		int[] points = new int[width];

		for (int i = 0; i < width; i++) {
			// The curve goes from starty (cos=1) towards endy. For example, starty=0, endy=10: i=0
			// gives 0, and the midpoint gives 5.
			points[i] = (int) (-height * cosines[i] + height + starty);
		}
		return points;
	}
    
	public static void drawCurve(GC gc, int fromx , int fromy, int tox, int toy) {  
	    float cx1 = fromx + (tox-fromx)/2 ;                // control point of first curve
	    float cy1 = fromy;  
	    float cx2 = fromx + (tox-fromx)/2;                 // control point of second curve  
	    float cy2 = toy;  
	    Path path = new Path(gc.getDevice());                // instantiates a drawing path  
	    // create the paths  
	    path.moveTo(fromx, fromy);  
	    path.cubicTo(cx1, cy1, cx2, cy2, tox, toy);  
	    // draw the path  
	    gc.drawPath(path);  
	    // The Path holds a native resource, so it is disposed after each draw.
	    path.dispose();
	}    
}
