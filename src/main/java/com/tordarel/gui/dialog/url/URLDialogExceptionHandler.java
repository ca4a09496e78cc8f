/*
 * Callback that receives UrlDialogException instances raised during URL dialog work.
 */
package com.tordarel.gui.dialog.url;

import com.tordarel.gui.dialog.url.exception.UrlDialogException;

public interface URLDialogExceptionHandler {

	// handle exceptions from URLDialog
	public abstract void handle(UrlDialogException e);
}
