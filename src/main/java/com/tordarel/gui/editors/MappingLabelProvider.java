/*
 * Labels table rows held as Object arrays: each column's text comes from the matching property's
 * label provider, and no column has an image.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.editors.mapping.modular.MappingProperty;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class MappingLabelProvider extends LabelProvider implements ITableLabelProvider {

	private MappingProperty[] properties;

	MappingLabelProvider(MappingProperty[] properties) {
		this.properties = properties;
	}

	public Image getColumnImage(java.lang.Object element, int columnIndex) {
		return null;
	}

	/**
	 * For example, column 1 of row {a, b} shows the text that properties[1]'s label provider gives
	 * for b.
	 */
	public java.lang.String getColumnText(java.lang.Object element, int columnIndex) {
		return properties[columnIndex].getLabelProvider()
				.getText(((java.lang.Object[]) element)[columnIndex]);
	}

}
