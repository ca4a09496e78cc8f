package com.tordarel.gui.dialog;

/**
 * Find/replace callback of a dialog that shows text: where a search starts, and notice that the
 * find dialog was closed.
 */
public interface FindReplaceTargetProvider extends DialogCallback {

	public int getFindStartOffset(boolean forward);

	public void clearFindDialog();

	@Override
	public default int getSearchOffset(boolean forward) {
		// Replaces DialogCallback's selection-based offset with the implementor's own.
		return getFindStartOffset(forward);
	}

	@Override
	public default void dispose() {
		// Closing the dialog clears the find dialog.
		clearFindDialog();
	}

}
