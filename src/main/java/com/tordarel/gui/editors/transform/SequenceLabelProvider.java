/*
 * Label provider for a SequenceTable whose only meaningful column is 0. That column's text comes
 * from the shared label builder, fed the row's sequence. Rows found in the table's selected
 * sequences are drawn with the widget foreground on the tooltip-style info background. Any other
 * column or element type shows the "!unknown!" marker and default colors.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.SequenceTE;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SequenceLabelProvider extends LabelProvider implements IColorProvider, ITableLabelProvider {

	private SequenceTable viewer;
    
    private static final Color foregroundColor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
    private static final Color backgroundColor = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
    
    /**
     * One builder instance serves every row. setSequence and getLabel must run back to back,
     * because the label reflects the last sequence set.
     */
    private final com.tordarel.gui.SequenceLabelProvider labelBuilder = new com.tordarel.gui.SequenceLabelProvider();
	
	public SequenceLabelProvider(SequenceTable viewer) {
		this.viewer = viewer;
	}

    /* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// No column shows an image.
		return null;
	}
	
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    @Override
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof SequenceTE) {
			SequenceTE seq = (SequenceTE) element;
            switch (columnIndex) {
            case 0:
                labelBuilder.setSequence(seq.getSequence());
                return labelBuilder.getLabel();
            default:
            	return "!unknown!";
            }
		} 
		return "!unknown!";
	}

	public Color getForeground(Object element) {
		// When the table reports no selected list at all, every row keeps its default colors.
		if (viewer.getSelectedSequences() == null) {
			return null;
		}
		if (element instanceof SequenceTE) {
			// contains uses equals, so a row is highlighted when an equal SequenceTE is in the
			// selected list.
			if (viewer.getSelectedSequences().contains(element)) {
				return foregroundColor;
			} else {
				return null;
			}
		} 
		return null;
	}

	public Color getBackground(Object element) {
		if (viewer.getSelectedSequences() == null) {
			return null;
		}
		if (element instanceof SequenceTE) {
			if (viewer.getSelectedSequences().contains(element)) {
				return backgroundColor;
			} else {
				return null;
			}
		} 
		return null;
	}
	
}
