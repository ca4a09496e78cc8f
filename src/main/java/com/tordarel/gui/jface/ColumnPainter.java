package com.tordarel.gui.jface;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Custom handling of table column cell painting.
 * 
 */
public class ColumnPainter<T extends ColumnViewer> implements ISelectionChangedListener, Listener {
	private int eventFlags;
	private T viewer;
	
	/**
	 * Registers this instance for erase, item-paint and paint events on the viewer's control, so
	 * all of them arrive at handleEvent.
	 */
	public ColumnPainter(T viewer) {
		this.viewer = viewer;
		viewer.getControl().addListener(SWT.EraseItem, this);
		viewer.getControl().addListener(SWT.PaintItem, this);
		viewer.getControl().addListener(SWT.Paint, this);
		viewer.getControl().addListener(SWT.Paint, this);
	}
	
	/**
	 * Creates a new handler instance.
	 * 
	 * @param eventFlags
	 *            bitmap of event flags that will be taken into account when processing
	 *            events
	 */
	public ColumnPainter(int eventFlags) {
		// This constructor sets no viewer and adds no listeners, so handlers called through such
		// an instance receive a null viewer.
		this.eventFlags = eventFlags;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void handleEvent(Event event) {
		// nothing to do if event was not on an item
		if (event.item != null && event.item.getData() != null && event.item.getData() instanceof ColumnEventHandler) {
			// Only items whose data implements ColumnEventHandler are dispatched; all other events
			// are ignored.
			ColumnEventHandler<T> item = (ColumnEventHandler<T>) event.item.getData();
			// Any event not routed to onItemMeasure goes to onItemPaint.
			if (event.type == SWT.MeasureItem) {
				item.onItemMeasure(viewer, event);
			} else if ((event.detail & (SWT.SELECTED | SWT.BACKGROUND | SWT.HOT)) != 0) {
				item.onItemPaint(viewer, event);
			} else {
				item.onItemPaint(viewer, event);
			}
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
	}
}
