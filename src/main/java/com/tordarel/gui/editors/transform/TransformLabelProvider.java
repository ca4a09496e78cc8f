/*
 * Supplies text, icons, colours and fonts for the rows of the transforms table. PresentableItem
 * rows provide their own icon and text and are drawn in an italic copy of the table font.
 * TransformTE rows get a dot icon chosen by their wildcard and output-mapped flags, and are
 * coloured by the viewer's selection state. The italic font is created on first use and disposed
 * together with the provider.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.PresentableItem;
import com.tordarel.gui.editors.transform.model.TransformTE;
import com.tordarel.gui.utils.ColorRegistry;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class TransformLabelProvider extends LabelProvider implements IColorProvider, IFontProvider, ITableLabelProvider {
	private TransformsViewer viewer;
	
	/**
	 * Fetched through Display.getCurrent() when the class loads, so the class must load on the UI
	 * thread, where the display is not null.
	 */
	private static final Color FOREGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	/**
	 * The text colour for transforms that are in the selected set but are not the primary
	 * selection.
	 */
	private static final Color BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);

	private static final Image EMPTY_DOT_IMAGE = IconRegistry.getImage("icons/emptyDot.gif");
	private static final Image FULL_DOT_IMAGE = IconRegistry.getImage("icons/fullDot.gif");
	private static final Image EMPTY_DOTS_IMAGE = IconRegistry.getImage("icons/emptyDots.gif");
	private static final Image FULL_DOTS_IMAGE = IconRegistry.getImage("icons/fullDots.gif");

	private Font font;

	public TransformLabelProvider(TransformsViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if(element instanceof PresentableItem) {
			return ((PresentableItem) element).getIcon();
		} else if (element instanceof TransformTE) {
			TransformTE transform = (TransformTE) element;
			// Four cases: wildcard transforms use the multi-dot icons and other transforms the
			// single dot, full when the output is mapped and empty when it is not.
			if (transform.isWildcard()) {
				return transform.isOutputMapped() ? FULL_DOTS_IMAGE : EMPTY_DOTS_IMAGE;				
			} else {
				return transform.isOutputMapped() ? FULL_DOT_IMAGE : EMPTY_DOT_IMAGE;
				
			}
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if(element instanceof PresentableItem) {
			return ((PresentableItem) element).getText();
		} else if(element instanceof TransformTE) {
			// Only column 0 shows the transform's text; the other columns stay blank.
			return (columnIndex == 0) ? ((TransformTE)element).toString() : "";
		}
		
		// Marker text for element types this provider does not handle.
		return "!unknown!";
	}

	@Override
	public Color getForeground(Object element) {
		// Nothing is coloured while the viewer has no selection list.
		if (viewer.getSelectedTransforms() == null) { return null; }
		
		if(element instanceof TransformTE) {
			// The primary test runs first, so a transform that is primary and also in the set gets
			// FOREGROUND.
			if(viewer.isTransformSelected((TransformTE)element) /* primary selection*/ ) {
				return FOREGROUND;
			} else if(viewer.getSelectedTransforms().contains(element) /* secondary selection*/ ) {
				return BACKGROUND;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public Color getBackground(Object element) {
		if (viewer.getSelectedTransforms() == null) { return null; }
		
		if(element instanceof TransformTE) {
			// The background applies to the whole set, the primary included, so the primary row
			// shows red text on the highlight colour.
			if(viewer.getSelectedTransforms().contains(element)) {
				return ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public Font getFont(Object element) {
		if (element instanceof PresentableItem) {
			if (font == null) {
				// Copies the table's first FontData with an italic style. The font is built only
				// once, so later changes to the table font are not picked up.
				FontData fd = viewer.getTable().getFont().getFontData()[0];
				fd.setStyle(SWT.ITALIC);
				// With a null device, SWT uses the current display. This provider owns the font
				// and frees it in dispose.
				font = new Font(null, fd);
			}
			return font;
		}
		return null;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if (font != null) {
			font.dispose();
		}
	}
}
