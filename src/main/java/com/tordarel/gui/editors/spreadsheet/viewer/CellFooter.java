// The footer shown under a mapped spreadsheet cell: the text (the mapped field or why it is unresolved),
// italic for fields bound implicitly by name or order, and the validation image.
package com.tordarel.gui.editors.spreadsheet.viewer;

import org.eclipse.swt.graphics.Image;

/**
 * Plain holder with no defaults: text and image stay null and italic false until set. The renderer
 * draws a null text as empty.
 */
public class CellFooter {

	private String text;
	private boolean italic;
	private Image image;

	public void setText(String text) {
		this.text = text;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public String getText() {
		return text;
	}

	public boolean isItalic() {
		return italic;
	}

	public Image getImage() {
		return image;
	}
}
