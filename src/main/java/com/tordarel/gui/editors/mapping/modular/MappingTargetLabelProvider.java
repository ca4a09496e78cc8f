package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.swt.graphics.Font;

/**
 * Text and font provider for a mapping target.
 * Similar to {@link MappingLabelProvider} but passes also a context parameter to getText() method.
 * 
 *
 */
public interface MappingTargetLabelProvider {

	/**
	 * Unlike MappingLabelProvider, the text may depend on a context object.
	 */
	public String getText(Object context, Object element);
	public Font getFont(Object element);
}
