package com.tordarel.gui.jface;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Event;

/**
 * Handle events for specific table column cells using {@link ColumnPainter}. Can be used
 * to customize the data displayed for a particular table column cell. The handler is
 * the data of the item shown in the cell.
 * 
 */
public interface ColumnEventHandler<T extends ColumnViewer> {
	/**
	 * Called when a particular table column cell is painted.
	 * 
	 * @param viewer
	 *            the viewer of the cell
	 * @param event
	 *            the SWT event being handled
	 */
	void onItemPaint(T viewer, Event event);

	/**
	 * Called when a particular table column cell is measured
	 * 
	 * @param viewer
	 *            the viewer of the cell
	 * @param event
	 *            the SWT event being handled
	 */
	void onItemMeasure(T viewer, Event event);
}
