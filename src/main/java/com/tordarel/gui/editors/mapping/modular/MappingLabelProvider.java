package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.swt.graphics.Font;

/**
 * Text and font provider for a mapping element
 * 
 *
 */
public interface MappingLabelProvider {

	/**
	 * Text and font for one element; a null font means the default font.
	 */
	String getText(Object element);
	Font getFont(Object element);
}
