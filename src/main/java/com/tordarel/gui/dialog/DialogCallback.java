package com.tordarel.gui.dialog;

import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.graphics.Point;

/**
 * What the find/replace dialog searches in: the target text and where a search starts; told when
 * the dialog closes.
 */
public interface DialogCallback {

	public IFindReplaceTarget getFindReplaceTarget();

	/**
	 * Forward searches start after the selection, backward searches one character before it.
	 */
	public default int getSearchOffset(boolean forward) {
		Point selection = getFindReplaceTarget().getSelection();
		// y is the selection length. At offset 10 with length 4, a forward search starts at 14 and
		// a backward one at 9. A backward search from offset 0 gives -1.
		return forward ? selection.x + selection.y : selection.x - 1;
	}

	public default void dispose() {
	}

}
