/*
 * Gives every subclassed column label provider fixed tooltip timing: tooltips appear after 200 ms
 * and stay for 2000 ms.
 */
package com.tordarel.gui.editors.tree.reader;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public abstract class TooltipLabelProvider extends ColumnLabelProvider {

	@Override
	public int getToolTipTimeDisplayed(Object object) {
		return 2000; // 2000 ms
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object) {
		return 200; // 200 ms
	}

}
