/*
 * Draws a box with a bold title label above wrapped content text, and can fold down to show only
 * the title. The constructor builds the child figures under a vertical ToolbarLayout with a margin
 * border. Setters change the children directly, except the font sizes, which only mark a dirty
 * flag. paintFigure rebuilds any dirty font from the child's current font data, then draws a light
 * gray outline with a turned-down top-right corner, cut to the title strip when folded.
 * removeNotify disposes the fonts it created and marks them dirty, so they are rebuilt on the next
 * paint after the figure is added again.
 */
package com.tordarel.gui.graph.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class FoldableFigure extends Figure {

	private final static int DEFAULT_CORNER_SIZE = 10;
	/**
	 * Lower bound for the border margin, and the size of the small steps drawn at the left and
	 * bottom-right of the folded shape.
	 */
	private final static int MIN_CORNER_SIZE = 5;

	private Label titleLabel;
	private FlowPage contentPage;

	private int contentFontSize;
	/**
	 * Dirty flags start true, so the first paint always builds the fonts; the size setters set
	 * them again, and paintFigure clears them after rebuilding.
	 */
	private boolean contentFontDirty = true;
	private TextFlow textFlow;

	private int cornerSize;

	/**
	 * Fixed at construction, so later calls to setCornerSize leave it unchanged; it also sets the
	 * folded height.
	 */
	private int margin;

	private int titleFontSize;

	private boolean titleFontDirty = true;

	private boolean folded = false;

	/**
	 * Fonts created by paintFigure and owned by this figure; each is disposed when replaced or in
	 * removeNotify.
	 */
	private Font contentFont;

	private Font titleFont;

	public FoldableFigure() {
		this(DEFAULT_CORNER_SIZE);
	}

	public FoldableFigure(int cornerSize) {
		setCornerSize(cornerSize);
		// The larger of cornerSize and MIN_CORNER_SIZE: a size of 10 gives 10, and a size of 3
		// gives 5.
		margin = cornerSize > MIN_CORNER_SIZE ? cornerSize : MIN_CORNER_SIZE;
		setBorder(new MarginBorder(margin));
		ToolbarLayout layout = new ToolbarLayout();
		setLayoutManager(layout);

		titleLabel = new Label();
		add(titleLabel);

		contentPage = new FlowPage();
		add(contentPage);    	

		textFlow = new TextFlow();
		textFlow.setLayoutManager(new ParagraphTextLayout(textFlow, ParagraphTextLayout.WORD_WRAP_SOFT));
        contentPage.add(textFlow);
	}

	public int getCornerSize() {
		return cornerSize;
	}

	public void setCornerSize(int cornerSize) {
		this.cornerSize = cornerSize;
	}

	public String getContentText() {
		return textFlow.getText();
	}

	public void setContentText(String text) {
		textFlow.setText(text);		
	}

	public String getTitle() {
		return titleLabel.getText();
	}

	public void setTitle(String text) {
		titleLabel.setText(text);
	}

	public int getContentFontSize() {
		return contentFontSize;
	}

	public void setContentFontSize(int fontSize) {
		// Takes effect on the next paint, when paintFigure rebuilds contentFont; zero or less
		// keeps the inherited height.
		this.contentFontSize = fontSize;
		contentFontDirty = true;
	}

	public int getHorizontalAlignment() {
		return contentPage.getHorizontalAligment();
	}

	public void setHorizontalAlignment(int alignment) {
		contentPage.setHorizontalAligment(alignment);
	}

	public Color getContentColor() {
		return contentPage.getForegroundColor();
	}

	public void setContentColor(Color color) {
		contentPage.setForegroundColor(color);
	}

	public int getTitleFontSize() {
		return titleFontSize;
	}

	public void setTitleFontSize(int fontSize) {
		this.titleFontSize = fontSize;
		titleFontDirty = true;
	}

	public Color getTitleColor() {
		return titleLabel.getForegroundColor();
	}

	public void setTitleColor(Color color) {
		titleLabel.setForegroundColor(color);
	}

	public boolean isFolded() {
		return folded;
	}

	public void setFolded(boolean isFolded) {
		// Only hides or shows the content page; paintFigure chooses the folded outline from this
		// flag.
		this.folded = isFolded;
		if(isFolded) {
			contentPage.setVisible(false);
		} else {
			contentPage.setVisible(true);			
		}
	}

	
	@Override
	protected void paintFigure(Graphics graphics) {

		if(contentFontDirty) {
			FontData fontData[];
			// Taken from the page's current font, which after the first rebuild is the previous
			// contentFont, so face and style carry over; only the first FontData entry gets the
			// new height.
			fontData = contentPage.getFont().getFontData();
			if(contentFontSize > 0) {
				fontData[0].setHeight(contentFontSize);
			}
			if(contentFont != null) {
				// Disposed before being replaced, since an SWT font holds a system resource until
				// it is disposed.
				contentFont.dispose();
			}
			contentFont = new Font(null, fontData);
			contentPage.setFont(contentFont);
			contentFontDirty = false;
		}
		if(titleFontDirty) {
			FontData fontData[];
			fontData = titleLabel.getFont().getFontData();
			// The title is always bold, whatever style the inherited font has.
			fontData[0].setStyle(SWT.BOLD);
			if(titleFontSize > 0) {
				fontData[0].setHeight(titleFontSize);
			}
			if(titleFont != null) {
				titleFont.dispose();
			}
			titleFont = new Font(null, fontData);
			titleLabel.setFont(titleFont);
			titleFontDirty = false;
		}
		// Moves the origin to the figure's top-left so the polygon points below are relative to
		// it; undone at the end of the method.
		graphics.translate(this.getLocation());
		graphics.setForegroundColor(ColorConstants.lightGray);
		if( ! isEnabled()) {
			setTitleColor(ColorConstants.lightGray);
			setContentColor(ColorConstants.lightGray);
		}
		if(! isFolded()) {
			// Unfolded: the bounds rectangle with its top-right corner cut diagonally by
			// cornerSize, filled in the background colour.
			Rectangle r = getBounds().getCopy();
			{
				PointList pl = new PointList();
				pl.addPoint(0,0);
				pl.addPoint(r.width-cornerSize, 0);
				pl.addPoint(r.width-1, cornerSize);
				pl.addPoint(r.width-1, r.height -1);
				pl.addPoint(0, r.height-1);
				graphics.fillPolygon(pl);
			}
			{
				// Outline: first the small triangle of the turned-down corner, then back to the
				// origin and around the rest of the border.
				PointList pl = new PointList();
				pl.addPoint(r.width-cornerSize-1, 0);
				pl.addPoint(r.width-cornerSize-1, cornerSize);
				pl.addPoint(r.width-1, cornerSize);
				pl.addPoint(r.width-cornerSize-1, 0);
				pl.addPoint(0, 0);
				pl.addPoint(0, r.height-1);
				pl.addPoint(r.width-1, r.height-1);
				pl.addPoint(r.width-1, cornerSize);
				graphics.drawPolygon(pl);
			}
		} else {
			Rectangle r = getBounds().getCopy();
			// Title label height plus the margin above and below, capped at the figure height: a
			// 15 pixel label with margin 10 gives 35, even in a 120 pixel figure.
			int titleHeight = getTitleLabel().getSize().height + 2 * margin;
			r.height = getSize().height > titleHeight ? titleHeight : getSize().height;
			{
				PointList pl = new PointList();
				// Keeps the cut top-right corner and adds MIN_CORNER_SIZE steps at the top-left
				// and bottom-right.
				pl.addPoint(MIN_CORNER_SIZE, 0);
				pl.addPoint(r.width - cornerSize - 1, 0);
				pl.addPoint(r.width - 1, cornerSize);
				pl.addPoint(r.width - 1, r.height - MIN_CORNER_SIZE - 1);
				pl.addPoint(r.width - MIN_CORNER_SIZE - 1, r.height - 1);
				pl.addPoint(0, r.height - 1);
				pl.addPoint(0, MIN_CORNER_SIZE);
				pl.addPoint(MIN_CORNER_SIZE, MIN_CORNER_SIZE);
				graphics.fillPolygon(pl);
			}
			{
				PointList pl = new PointList();
				pl.addPoint(MIN_CORNER_SIZE, MIN_CORNER_SIZE);
				pl.addPoint(0, MIN_CORNER_SIZE);
				pl.addPoint(0, r.height - 1);
				pl.addPoint(MIN_CORNER_SIZE, r.height - MIN_CORNER_SIZE - 1);
				pl.addPoint(MIN_CORNER_SIZE, 0);
				pl.addPoint(r.width - cornerSize - 1, 0);
				pl.addPoint(r.width - 1, cornerSize);
				pl.addPoint(r.width - 1, r.height - MIN_CORNER_SIZE - 1);
				pl.addPoint(r.width - MIN_CORNER_SIZE - 1, r.height - 1);
				pl.addPoint(0, r.height - 1);
				pl.addPoint(MIN_CORNER_SIZE, r.height - MIN_CORNER_SIZE - 1);
				graphics.drawPolygon(pl);
			}
			{
				PointList pl = new PointList();
				pl.addPoint(r.width - cornerSize - 1, 0);
				pl.addPoint(r.width - cornerSize - 1, cornerSize);
				pl.addPoint(r.width - 1, cornerSize);
				graphics.drawPolygon(pl);
			} 
		}
		// Restores the origin so later painting is not offset.
		graphics.translate(this.getLocation().getNegated());
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Children drop the fonts before disposal, so neither keeps a disposed font.
		contentPage.setFont(null);
		titleLabel.setFont(null);
		if(contentFont != null) {
			contentFont.dispose();
			contentFont = null;
		}
		if(titleFont != null) {
			titleFont.dispose();
			titleFont = null;
		}
		// Fonts are rebuilt on the next paint if the figure is shown again.
		contentFontDirty = true;
		titleFontDirty = true;
	}

	public Label getTitleLabel() {
		return titleLabel;
	}

	public FlowPage getContentPage() {
		return contentPage;
	}

}
