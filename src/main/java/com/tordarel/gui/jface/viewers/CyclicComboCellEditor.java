/*
 * Combo cell editor placed in a tree that advances to the next item when the user clicks just left
 * of the combo, in the strip taken by the label image. refreshItems reads the cursor position and
 * finds the selected row's cell in the column titled Value. It compares positions in display
 * coordinates, and on a hit it steps the selection cyclically and applies the new value.
 */
package com.tordarel.gui.jface.viewers;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Used for cyclic change of value.
 * 
 */
public class CyclicComboCellEditor extends ObjectComboCellEditor {

	private static final int DEFAULT_STYLE = SWT.NONE;

	public CyclicComboCellEditor() {
	}

	public CyclicComboCellEditor(ILabelProvider provider, Object[] elements, Class dataType) {
		super(provider,elements,dataType);
	}

	public CyclicComboCellEditor(Composite parent, ILabelProvider provider, Object[] elements, Class dataType) {
		super(parent, provider, elements, dataType, DEFAULT_STYLE);
	}

	public CyclicComboCellEditor(Composite parent, ILabelProvider provider, Object[] elements, Class dataType,
			int style) {
		super(parent, provider, elements, dataType, style);
	}
	
	
	public boolean refreshItems() {
		// Check whether the cursor is in the area between label and combo list; if so, chage selected value
		Point cursor=this.getControl().getDisplay().getCursorLocation();
		// Assumes the combo sits directly in a Tree with at least one selected row; otherwise the
		// cast or treeItems[0] fails.
		Tree tree=(Tree)combo.getParent();
		TreeItem[] treeItems=tree.getSelection();
		TreeItem item=treeItems[0];
		TreeColumn[] columns=tree.getColumns();
		// Uses column 1 when no column is titled Value; if several match, the last one wins.
		int columnIndex=1;
		for(int i=0; i<columns.length; i++){
			if(columns[i].getText().equals("Value"))
				columnIndex=i;
		}
		Rectangle cellRect=item.getBounds(columnIndex);
		Point WindowPoint=this.getControl().toDisplay(0, 0);
		// The strip width is the width of the image the label provider returns for a null element.
		int imageWidth=this.getLabelProvider().getImage(null).getBounds().width;
		Point comboPoint=new Point(WindowPoint.x+cellRect.x+imageWidth,WindowPoint.y+cellRect.y);
		// A hit needs the cursor left of the combo's left edge by less than one image width.
		if(cursor.x<comboPoint.x && comboPoint.x-cursor.x<imageWidth){
			// change selected value
			selectedIndex=items.indexOf(doGetValue());
			// Trace with three items: index 1 becomes 2, and index 2 becomes 3, which wraps to 0.
			// A value not in the list (-1) becomes 0 and then 1.
			if(selectedIndex==-1)
				selectedIndex++;
			selectedIndex++;
			if(selectedIndex==items.size())
				selectedIndex=0;
			combo.select(selectedIndex);
			combo.setVisible(true);
			this.fireApplyEditorValue();
			return true;
		}
		return false;
	}

}
