/*
 * Wraps another table label provider. Text, images and listener handling pass straight to the
 * wrapper, while getFont supplies a single bold variant of a widget's font for every element.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public class BoldTableLabelProvider implements IFontProvider, ITableLabelProvider {

    protected ITableLabelProvider delegate;

    protected Font boldFont;

    public BoldTableLabelProvider(ITableLabelProvider delegate, Control widget) {
        this.delegate = delegate;

        // Only the first FontData of the widget's font is used. XOR flips its bold bit, so a
        // normal font becomes bold.
        FontData fd = widget.getFont().getFontData()[0];
        fd.setStyle(fd.getStyle() ^ SWT.BOLD);
        boldFont = new Font(widget.getDisplay(), fd);
    }

    @Override
	public Font getFont(Object element) {
        return boldFont;
    }

    /**
     * Releases the font created in the constructor; call it once the viewer no longer uses this
     * provider.
     */
    public void dispose() {
        boldFont.dispose();
    }

    @Override
	public Image getColumnImage(Object element, int columnIndex) {
        return delegate.getColumnImage(element, columnIndex);
    }

    @Override
	public String getColumnText(Object element, int columnIndex) {
        return delegate.getColumnText(element, columnIndex);
    }

    @Override
	public void addListener(ILabelProviderListener listener) {
        delegate.addListener(listener);
    }

    @Override
	public boolean isLabelProperty(Object element, String property) {
        return delegate.isLabelProperty(element, property);
    }

    @Override
	public void removeListener(ILabelProviderListener listener) {
        delegate.removeListener(listener);
    }
}
