/*
 * A draw2d label that can first fill its bounds at a chosen alpha and then paints itself as usual.
 */
package com.tordarel.gui;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Image;

public class AlphaLabel extends Label {

	/**
	 * The default of -1 turns the fill off; only values from 0 to 255 enable it, and any other
	 * value skips the fill.
	 */
	private int backgroundAlpha = -1;
	
	public AlphaLabel() {
		super();
	}

	public AlphaLabel(java.lang.String s){
		super(s);
	}
	
	public AlphaLabel(Image image) {
		super(image);
	}

	public AlphaLabel(java.lang.String s, Image i){
		super(s, i);
	}

	public void setBackgroundAlpha(int backgroundAlpha) {
		this.backgroundAlpha = backgroundAlpha;
	}

	public int getBackgroundAlpha() {
		return backgroundAlpha;
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		if (backgroundAlpha >= 0 && backgroundAlpha <= 255) { 
			// The alpha is restored in finally, so later painting keeps its alpha even if the fill
			// throws.
			int formerAlpha = graphics.getAlpha();
			try {
				graphics.setAlpha(backgroundAlpha);
				graphics.fillRectangle(getBounds());
			} finally {
				graphics.setAlpha(formerAlpha);
			}
		}
		
		super.paintFigure(graphics);
	}	
}
