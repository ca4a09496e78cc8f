/*
 * Adapts any JFace base label provider to a column label provider. setProvider sorts the given
 * object into role fields by the interfaces it implements, and the getters and update read those
 * fields. When no viewer-label or tree-path provider is set, update copies text, image, colors and
 * font straight onto the cell. Otherwise that provider fills a ViewerLabel first, missing colors
 * and font come from the color and font providers, and applyLabel writes the result to the cell.
 */
package com.tordarel.gui;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreePathLabelProvider;
import org.eclipse.jface.viewers.IViewerLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Column label provider that delegates text, image, color and font
 * to the wrapped label provider according to the interfaces it implements.
 */
public class DelegatingColumnLabelProvider extends ColumnLabelProvider {
	/**
	 * Shared fallback so getText and getImage have a label provider to call when the wrapped
	 * object is not an ILabelProvider.
	 */
	private static ILabelProvider defaultLabelProvider = new LabelProvider();
	private ILabelProvider labelProvider = defaultLabelProvider;
	private IColorProvider colorProvider;
	private IFontProvider fontProvider;

	private IViewerLabelProvider viewerLabelProvider;
	private ITreePathLabelProvider treePathLabelProvider;

	public DelegatingColumnLabelProvider(IBaseLabelProvider labelProvider) {
		setProvider(labelProvider);
	}

	/**
	 * Each interface is tested on its own, so one object can fill several roles; a role the
	 * argument does not implement keeps its previous delegate, so a second call does not clear
	 * earlier ones.
	 */
	public void setProvider(Object provider) {
		if (provider instanceof ITreePathLabelProvider) {
			treePathLabelProvider = (ITreePathLabelProvider) provider;
		}
		if (provider instanceof IViewerLabelProvider) {
			viewerLabelProvider = (IViewerLabelProvider) provider;
		}
		if (provider instanceof ILabelProvider) {
			labelProvider = (ILabelProvider) provider;
		}
		if (provider instanceof IColorProvider) {
			colorProvider = (IColorProvider) provider;
		}
		if (provider instanceof IFontProvider) {
			fontProvider = (IFontProvider) provider;
		}
	}

	/**
	 * Null when no font provider is set, which leaves the viewer's default font.
	 */
	public Font getFont(Object element) {
		if (fontProvider == null) {
			return null;
		}
		return fontProvider.getFont(element);
	}

	public Color getBackground(Object element) {
		if (colorProvider == null) {
			return null;
		}
		return colorProvider.getBackground(element);
	}

	public String getText(Object element) {
		return getLabelProvider().getText(element);
	}

	public Image getImage(Object element) {
		return getLabelProvider().getImage(element);
	}

	public Color getForeground(Object element) {
		if (colorProvider == null) {
			return null;
		}
		return colorProvider.getForeground(element);
	}

	ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	IColorProvider getColorProvider() {
		return colorProvider;
	}

	IFontProvider getFontProvider() {
		return fontProvider;
	}
	
	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		// Simple path: colors and font are set only when a provider exists, so cells otherwise
		// keep their defaults.
		if (viewerLabelProvider == null && treePathLabelProvider == null) {
			cell.setText(getText(element));
			Image image = getImage(element);
			cell.setImage(image);
			if (colorProvider != null) {
				cell.setBackground(getBackground(element));
				cell.setForeground(getForeground(element));
			}
			if (fontProvider != null) {
				cell.setFont(getFont(element));
			}
			return;
		}

		// Seeded with the cell's current text and image, so a provider that changes nothing leaves
		// them as they are.
		ViewerLabel label = new ViewerLabel(cell.getText(), cell
				.getImage());

		// The tree-path provider takes precedence over the viewer-label provider; Assert throws if
		// the row reports no tree path.
		if (treePathLabelProvider != null) {
			TreePath treePath = cell.getViewerRow().getTreePath();
			Assert.isNotNull(treePath);
			treePathLabelProvider.updateLabel(label, treePath);
	
		} else if (viewerLabelProvider != null) {
			viewerLabelProvider.updateLabel(label, element);
		}

		// Only attributes the label provider left unset are filled from the color and font
		// providers.
		if (!label.hasNewForeground() && colorProvider != null) {
			label.setForeground(getForeground(element));
		}
		if (!label.hasNewBackground() && colorProvider != null) {
			label.setBackground(getBackground(element));
		}
		if (!label.hasNewFont() && fontProvider != null) {
			label.setFont(getFont(element));
		}

		applyLabel(cell, label);
	}

	/**
	 * Text and image are written only when changed, but colors and font are also written whenever
	 * a matching provider exists, even if its value is null.
	 */
	private void applyLabel(ViewerCell cell, ViewerLabel label) {
		if (label.hasNewText()) {
			cell.setText(label.getText());
		}
		if (label.hasNewImage()) {
			cell.setImage(label.getImage());
		}
		if(colorProvider != null || label.hasNewBackground()) {
			cell.setBackground(label.getBackground());
		}
		if(colorProvider != null || label.hasNewForeground()) {
			cell.setForeground(label.getForeground());
		}
		if(fontProvider != null || label.hasNewFont()) {
			cell.setFont(label.getFont());
		}
	}
}
