/*
 * Extends the port label provider for column 1 of port rows. The port with index 0 is labelled
 * "Port 0" and all ports there use an italic version of the tree's font. While the selectable
 * reports a selection, that column is drawn dark gray. Every other cell falls back to
 * PortsLabelProvider.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.PortTE;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class PortLabelProvider2 extends PortsLabelProvider  {
	
	private Font labelFont;
	/**
	 * This is a system color owned by the display, so it is not disposed here.
	 * Display.getCurrent() is only non-null on the UI thread, so the class must first load there.
	 */
	private static final Color highlightColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
	
	
	public PortLabelProvider2(TreeViewer viewer, FieldsSelectable selectable) {
		super(viewer, selectable);
	}
	
	/**
	 * Only index 0 counts as the first port. Other ports keep the superclass text in column 1.
	 */
	protected boolean isFirstPort(PortTE port) {
		return port.getIndex() == 0;
	}
	
	/* (non-Javadoc) 
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	@Override
	public String getColumnText(Object element, int columnIndex) {
		if(element instanceof PortTE && columnIndex == 1) {
			PortTE port = (PortTE) element;
			
			if(isFirstPort(port)) {
				StringBuilder sb = new StringBuilder();
				sb.append("Port ").append(port.getIndex());
				return sb.toString();
			}
		}
		return super.getColumnText(element, columnIndex);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// The font is created lazily and may still be null if no port cell was ever painted.
		if(labelFont != null)
			labelFont.dispose();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableFontProvider#getFont(java.lang.Object, int)
	 */
	@Override
	public Font getFont(Object element, int columnIndex) {
		if(element instanceof PortTE && columnIndex == 1) {
			// we create italic font only in case it is really needed
			if(labelFont == null) {
				// Copies the first FontData of the tree's font and sets it to italic. The
				// resulting Font belongs to this provider and is freed in dispose.
				FontData fd = viewer.getControl().getFont().getFontData()[0];
				fd.setStyle(SWT.ITALIC); //style
				labelFont = new Font(null,fd);
			}
			return labelFont;
		}
		return super.getFont(element, columnIndex);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableColorProvider#getForeground(java.lang.Object, int)
	 */
	@Override
	public Color getForeground(Object element, int columnIndex) {
		// With no selection, every cell returns null (the default color), even cells the
		// superclass would color.
		if (selectable.getSelection() == null) {
			return null;
		}
		if(element instanceof PortTE && columnIndex == 1) {
			return highlightColor;
		}
		return super.getForeground(element, columnIndex);
	}
}
