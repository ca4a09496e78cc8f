package com.tordarel.gui.jface;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Color;

/**
 * Property descriptor that marks its value with error colors and an error text, and may
 * accept dropped items. The defaults give no decoration and accept no drop.
 */
public interface ColorDescriptor {

	/**
	 * The only method an implementation has to give.
	 */
	public Color getErrorColor();

	public default Color getErrorForeground() {
		return null;
	}

	public default String getErrorText() {
		return null;
	}

	public default Color getForeground2() {
		return null;
	}

	/**
	 * Drops are refused unless an implementation overrides both of these.
	 */
	public default boolean canDrop(Object target, int operation, TransferData transferType) {
		return false;
	}

	public default boolean canDropSelection(IStructuredSelection selection) {
		return false;
	}

}
