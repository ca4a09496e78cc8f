/*
 * Callback that receives the URL dialog's data and whether a proxy is allowed.
 */
package com.tordarel.gui;

import com.tordarel.gui.dialog.url.URLDialogDataElement;

public interface UrlDialogCallback {
	
	void onUrlDialogData(URLDialogDataElement urlData, boolean allowProxy);

}
