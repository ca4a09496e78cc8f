/*
 * Places a cell editor's Text control exactly over a draw2d figure, converting the figure's bounds
 * to absolute coordinates and copying its font.
 */
package com.tordarel.gui.graph.edit;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Text;

/**
 * @see CellEditor
 */
public class FigureCellEditorLocator implements CellEditorLocator {
    
    private Figure figure;

    public FigureCellEditorLocator(Figure figure) {
        this.figure = figure;
    }

    public void relocate(CellEditor celleditor) {
        Text text = (Text) celleditor.getControl();
        // A copy is taken because translateToAbsolute changes the rectangle in place, and the
        // figure's own bounds must stay unchanged.
        Rectangle rect = figure.getBounds().getCopy();
        figure.translateToAbsolute(rect);
        text.setBounds(rect.x, rect.y, rect.width, rect.height);
        celleditor.getControl().setFont(figure.getFont());
    }

}
