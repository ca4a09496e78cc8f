package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.swt.graphics.Font;

/**
 * Empty implementation of {@link ColumnMappingLabelProvider}
 * 
 *
 */
public class DefaultColumnMappingLabelProvider implements ColumnMappingLabelProvider {

	/* (non-Javadoc)
	 * @see com.tordarel.gui.editors.mapping.modular.MappingLabelProvider#getText(java.lang.Object)
	 */
	public String getText(Object element) {
		// Every method returns null, which callers must treat as "no text" or "default font".
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.editors.mapping.modular.MappingLabelProvider#getFont(java.lang.Object)
	 */
	public Font getFont(Object element) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.editors.mapping.modular.ColumnMappingLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.editors.mapping.modular.ColumnMappingLabelProvider#getColumnFont(java.lang.Object, int)
	 */
	public Font getColumnFont(Object element, int columnIndex) {
		return null;
	}

}
