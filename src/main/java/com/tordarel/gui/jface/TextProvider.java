/*
 * Maps an element to the text shown for it.
 */
package com.tordarel.gui.jface;

public interface TextProvider {

	public String getText(Object element);
	
}
