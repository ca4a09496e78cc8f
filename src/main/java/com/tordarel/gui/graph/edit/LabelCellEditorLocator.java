/*
 * Places a cell editor's Text control directly below a draw2d label, as wide as the label and one
 * text line tall.
 */
package com.tordarel.gui.graph.edit;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Text;

/**
 * @see DirectEditManager
 */
public class LabelCellEditorLocator implements CellEditorLocator {
	
	private Label label;
	public LabelCellEditorLocator(Label label) {
		this.label = label;
	}
	public void relocate(CellEditor celleditor) {
		Text text = (Text)celleditor.getControl();
		int i = text.getLineHeight();
		Rectangle rect = label.getBounds().getCopy();
		label.translateToAbsolute(rect);
		// Example: a label at absolute (5, 40) sized 80x16 with a line height of 15 gives editor
		// bounds (5, 56, 80, 15).
		text.setBounds(rect.x, rect.y + rect.height, rect.width, i);
	}
	
}
