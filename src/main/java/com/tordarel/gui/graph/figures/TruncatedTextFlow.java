package com.tordarel.gui.graph.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.TextUtilities;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.draw2d.text.TextFragmentBox;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * TextFlow that paints at most maximumLines fragments and ends the last shown or truncated line
 * with "...".
 */
public class TruncatedTextFlow extends TextFlow {

	private int maximumLines;

	/**
	 * Creates a text flow that shows at most the given number of lines.
	 * @param maximumLines the maximum number of lines to show
	 */
	public TruncatedTextFlow(int maximumLines) {
		super();
		this.maximumLines = maximumLines;
	}

	/**
	 * Set the maximum number of lines to show
	 * @param maximum
	 */
	public void setMaximumLines(int maximum) {
		maximumLines = maximum;
	}

	/**
	 * Get the ascent of the font of this text
	 * @return int the ascent
	 * Returns the ascent of the text font
	 */
	private int getFontAscent(){
		return getTextUtilities().getAscent(getFont());
	}
	
	/**
	 * Calculate the number of lines of the text when using a certain font with this control. 
	 * @param font the font to be used
	 * @param width the width of the figure, which the text must fit in 
	 * @return int the number of lines the text fits in when using the font
	 * Returns the number of lines this text contains
	 */
	public int countLines(Font font, int width){
		int count=0,position=0;
		String t=getText();
		// Without a font nothing is measured, and the maximum is returned.
		if(font==null) return maximumLines;
		while(t.length()>0){
			// Each pass removes the longest prefix that fits the width, at least one character. Text
			// about 2.5 widths long counts as 3 lines.
			position=Math.max(1, getTextUtilities().getLargestSubstringConfinedTo(t, font, width));
			t=t.substring(position);
			count++;
		}
		return count;
	}

	/**
	 * Draw the text flow
	 * @param g the graphics 
	 * Draws the text figure on the screen
	 */
	protected void paintFigure(Graphics g) {
		String draw;
		g.getClip(Rectangle.SINGLETON);
		// At most maximumLines fragments are painted. A maximum of 0 paints nothing.
		for (int i = 0; i < super.getFragments().size()&&i<=maximumLines-1; i++) {
			TextFragmentBox frag = (TextFragmentBox) getFragments().get(i);
			if (frag.offset == -1) continue;
			draw=getBidiSubstring(frag, i);
			
			// An ellipsis is added when layout truncated the fragment, or when this is the last
			// allowed line and more fragments follow.
			if(frag.isTruncated() || (i+1 > maximumLines-1 && i+1<super.getFragments().size())){
				draw=draw+"...";
				TextUtilities utils = getTextUtilities();
				int width = utils.getStringExtents(draw,g.getFont()).width;
				int maximumWidth = utils.getLargestSubstringConfinedTo(draw, g.getFont(), frag.getWidth());
				if(maximumWidth < draw.length())
					draw=(draw.substring(0, Math.max(0, draw.length()-7)))+"...";
			}
			// Disabled text is drawn twice, a light copy offset by 1 pixel under a darker one. The
			// caller's color is restored afterwards.
			if (!isEnabled()) {
				Color oldColor = g.getForegroundColor();
				g.setForegroundColor(ColorConstants.buttonLightest);
				paintText(g, draw, frag.getX() +1, frag.getBaseline() - getFontAscent() + 1, frag.getBidiLevel());
				g.setForegroundColor(ColorConstants.buttonDarker);
				paintText(g, draw, frag.getX(), frag.getBaseline() - getFontAscent(), frag.getBidiLevel());
				g.setForegroundColor(oldColor);
			} else {
				//regular text
				paintText(g, draw, frag.getX(), frag.getBaseline() - getFontAscent(), frag.getBidiLevel());
			}
		}
	}

}
