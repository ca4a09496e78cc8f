/*
 * Adapts a backed label provider to one column of a JFace column viewer, passing the stored column
 * index to the column-aware provider methods. Each getter tests the backed provider against a
 * column-aware interface first, then the matching generic interface, and only then falls back to
 * the ColumnLabelProvider default. A provider that implements both kinds is therefore always asked
 * through the column-aware one. Tool tips follow the same order, with ColumnToolTipProvider ahead
 * of TextProvider. Both fields are set in the constructor and read on every call.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.jface.ColumnToolTipProvider;
import com.tordarel.gui.jface.TextProvider;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * A {@link ColumnLabelProvider} for a single column which delegates all calls
 * to the backed label provider.
 * <p>
 * The backed label provider may implement following interfaces
 * <ul>
 * <li>{@link ITableLabelProvider}</li>
 * <li>{@link ILabelProvider}</li>
 * <li>{@link ITableColorProvider}</li>
 * <li>{@link IColorProvider}</li>
 * <li>{@link ITableFontProvider}</li>
 * <li>{@link IFontProvider}</li>
 * <li>{@link ColumnToolTipProvider}</li>
 * <li>{@link TextProvider}</li>
 * </ul>
 * </p>
 * <p>
 * The column-aware interfaces take precedence over the generic ones.
 * </p>
 * 
 * @see ColumnLabelProvider
 * @see IColorProvider
 * @see IFontProvider
 * @see ILabelProvider
 * @see ITableColorProvider
 * @see ITableFontProvider
 * @see ITableLabelProvider
 */
public class ColumnDelegatingLabelProvider extends ColumnLabelProvider {
	/**
	 * Index handed to the column-aware calls; the generic interfaces ignore it, so they return the
	 * same value for every column.
	 */
	private int columnIndex;
	/**
	 * Tested with instanceof on every call, so the chosen interface follows the provider's runtime
	 * type; no interface is required.
	 */
	private IBaseLabelProvider backedProvider;

	public ColumnDelegatingLabelProvider(int columnIndex, IBaseLabelProvider backedLabelProvider) {
		this.columnIndex = columnIndex;
		this.backedProvider = backedLabelProvider;
	}

	@Override
	public String getText(Object element) {
		if (backedProvider instanceof ITableLabelProvider)
			return ((ITableLabelProvider) backedProvider).getColumnText(element, columnIndex);
		if (backedProvider instanceof ILabelProvider)
			return ((ILabelProvider) backedProvider).getText(element);
		// Reached only when the provider implements neither label interface, including when it is
		// null, since instanceof is false for null.
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (backedProvider instanceof ITableLabelProvider)
			return ((ITableLabelProvider) backedProvider).getColumnImage(element, columnIndex);
		if (backedProvider instanceof ILabelProvider)
			return ((ILabelProvider) backedProvider).getImage(element);
		return super.getImage(element);
	}

	@Override
	public Font getFont(Object element) {
		if (backedProvider instanceof ITableFontProvider)
			return ((ITableFontProvider) backedProvider).getFont(element, columnIndex);
		if (backedProvider instanceof IFontProvider)
			return ((IFontProvider) backedProvider).getFont(element);
		return super.getFont(element);
	}

	@Override
	public Color getBackground(Object element) {
		if (backedProvider instanceof ITableColorProvider)
			return ((ITableColorProvider) backedProvider).getBackground(element, columnIndex);
		if (backedProvider instanceof IColorProvider)
			return ((IColorProvider) backedProvider).getBackground(element);
		return super.getBackground(element);
	}

	@Override
	public Color getForeground(Object element) {
		if (backedProvider instanceof ITableColorProvider)
			return ((ITableColorProvider) backedProvider).getForeground(element, columnIndex);
		if (backedProvider instanceof IColorProvider)
			return ((IColorProvider) backedProvider).getForeground(element);
		return super.getForeground(element);
	}

	@Override
	public String getToolTipText(Object element) {
		// A TextProvider supplies only its plain element text, so that tool tip is the same for
		// every column.
		if (backedProvider instanceof ColumnToolTipProvider) {
			return ((ColumnToolTipProvider) backedProvider).getColumnToolTipText(element, columnIndex);
		}
		if (backedProvider instanceof TextProvider) {
			return ((TextProvider) backedProvider).getText(element);
		}
		// Neither tool tip interface matched, so the ColumnLabelProvider default applies.
		return super.getToolTipText(element);
	}
}
