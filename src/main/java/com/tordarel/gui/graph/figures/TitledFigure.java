/*
 * A rounded rectangle with a 10-pixel margin whose vertical ToolbarLayout stacks a title label
 * above a soft word-wrapped description. The title font is derived on the first paint from the
 * label's font, enlarged by 3 points. The figure owns that font, so its owner must call
 * disposeFont when the figure is no longer used.
 */
package com.tordarel.gui.graph.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class TitledFigure extends RoundedRectangle {

	private static final int MARGIN = 10;
	private static final int CORNER_SIZE = 15;
	private static final int LINE_WIDTH = 2;
	
	private Label titleLabel;
	private TextFlow descriptionFlow;
	private Font titleFont;
	
	public TitledFigure() {
		setBorder(new MarginBorder(MARGIN));
		// ToolbarLayout defaults to vertical, which puts the title above the description.
		ToolbarLayout layout = new ToolbarLayout();
		setLayoutManager(layout);
        setCornerDimensions(new Dimension(CORNER_SIZE, CORNER_SIZE));
        setLineWidth(LINE_WIDTH);

        titleLabel = new Label();
        add(titleLabel);
		// The FlowPage hosts the TextFlow, which needs a flow container to wrap its lines.
		FlowPage flowPage = new FlowPage();
		add(flowPage);
		descriptionFlow = new TextFlow();
		descriptionFlow.setLayoutManager(new ParagraphTextLayout(descriptionFlow, ParagraphTextLayout.WORD_WRAP_SOFT));
        flowPage.add(descriptionFlow);
	}

	public void disposeFont() {
		// If the figure was never painted, there is no font to free.
		if (titleFont != null) {
			titleFont.dispose();
		}
	}
	
	public void setTitle(String name) {
		titleLabel.setText(name);
	}

	public void setDescription(String description) {
		descriptionFlow.setText(description);
	}

	@Override
	public void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);
		// The font is built at paint time so the label's inherited font is available. It is
		// created only once.
		if (titleFont == null) { 
			FontData[] fontData = titleLabel.getFont().getFontData();
			// Only the first FontData entry is enlarged; for example, a height of 9 becomes 12.
			fontData[0].setHeight(fontData[0].getHeight() + 3);
			titleFont = new Font(null, fontData);
			titleLabel.setFont(titleFont);
		}
	}
}
