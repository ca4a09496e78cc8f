/*
 * Mutable holder for what one spreadsheet cell displays: an SWT image, a text string and an italic
 * flag, each set and read independently.
 */
package com.tordarel.gui.editors.spreadsheet.viewer;

import org.eclipse.swt.graphics.Image;

public class CellContent {

    private Image image;
    private String text;
    /**
     * Stays false until setItalic is called.
     */
    private boolean italic;

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italicsStyle) {
        this.italic = italicsStyle;
    }

}
