/*
 * Wraps one label provider and draws each viewer cell from whichever column-aware interfaces that
 * provider implements. The constructor checks the wrapped object once and caches it under each
 * interface it supports. update prefers the per-column calls and falls back to the element-level
 * text, color and font providers reached through the superclass. Tooltip queries go to the wrapped
 * object only when it is itself a CellLabelProvider; otherwise they return null or the superclass
 * default.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Adapts table label, color and font providers to the cell label provider API.
 * Tooltips are delegated to the wrapped provider when it is a
 * CellLabelProvider.
 */
public class CellLabelProviderAdapter extends DelegatingColumnLabelProvider {

	/**
	 * Each of these four fields holds the same wrapped object seen through one interface, or null
	 * when it does not implement that interface. They are set only in the constructor.
	 */
	private ITableLabelProvider tableLabelProvider;
	private ITableColorProvider tableColorProvider;
	private ITableFontProvider tableFontProvider;
	private CellLabelProvider cellLabelProvider;

	public CellLabelProviderAdapter(IBaseLabelProvider labelProvider) {
		super(labelProvider);

		// These checks are independent rather than else-if, so one provider can fill several of
		// the fields at once.
		if (labelProvider instanceof ITableLabelProvider) {
			tableLabelProvider = (ITableLabelProvider) labelProvider;
		}

		if (labelProvider instanceof ITableColorProvider) {
			tableColorProvider = (ITableColorProvider) labelProvider;
		}

		if (labelProvider instanceof ITableFontProvider) {
			tableFontProvider = (ITableFontProvider) labelProvider;
		}

		if (labelProvider instanceof CellLabelProvider) {
			cellLabelProvider = (CellLabelProvider) labelProvider;
		}
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		int index = cell.getColumnIndex();

		// Without a column-aware label provider, every column of a row shows the same
		// element-level text and image.
		if (tableLabelProvider == null) {
			cell.setText(getLabelProvider().getText(element));
			cell.setImage(getLabelProvider().getImage(element));
		} else {
			cell.setText(tableLabelProvider.getColumnText(element, index));
			cell.setImage(tableLabelProvider.getColumnImage(element, index));
		}
		// When there is neither a column-aware nor an element-level color provider, no color
		// setter is called on the cell; fonts below follow the same rule.
		if (tableColorProvider == null) {
			if (getColorProvider() != null) {
				cell.setBackground(getColorProvider().getBackground(element));
				cell.setForeground(getColorProvider().getForeground(element));
			}
		} else {
			cell.setBackground(tableColorProvider.getBackground(element, index));
			cell.setForeground(tableColorProvider.getForeground(element, index));
		}
		if (tableFontProvider == null) {
			if (getFontProvider() != null) {
				cell.setFont(getFontProvider().getFont(element));
			}
		} else {
			cell.setFont(tableFontProvider.getFont(element, index));
		}
	}

	@Override
	public Image getToolTipImage(Object object) {
		// Null means this adapter supplies no tooltip content for the element.
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipImage(object);
		}
		return null;
	}

	@Override
	public String getToolTipText(Object element) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipText(element);
		}
		return null;
	}

	@Override
	public Color getToolTipBackgroundColor(Object object) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipBackgroundColor(object);
		}
		return null;
	}

	@Override
	public Color getToolTipForegroundColor(Object object) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipForegroundColor(object);
		}
		return null;
	}

	@Override
	public Font getToolTipFont(Object object) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipFont(object);
		}
		return null;
	}

	@Override
	public Point getToolTipShift(Object object) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipShift(object);
		}
		return null;
	}

	/**
	 * The boolean and int queries fall back to the superclass instead of null, because primitives
	 * have no empty value.
	 */
	@Override
	public boolean useNativeToolTip(Object object) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.useNativeToolTip(object);
		}
		return super.useNativeToolTip(object);
	}

	@Override
	public int getToolTipTimeDisplayed(Object object) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipTimeDisplayed(object);
		}
		return super.getToolTipTimeDisplayed(object);
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipDisplayDelayTime(object);
		}
		return super.getToolTipDisplayDelayTime(object);
	}

	@Override
	public int getToolTipStyle(Object object) {
		if (cellLabelProvider != null) {
			return cellLabelProvider.getToolTipStyle(object);
		}
		return super.getToolTipStyle(object);
	}
}
