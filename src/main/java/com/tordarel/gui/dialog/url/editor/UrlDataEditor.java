/*
 * Contract for editors that load, rebuild, reset and validate a URLDialogDataElement.
 */
package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.dialog.url.URLDialogDataElement;

public interface UrlDataEditor {
	
	void validate() throws Exception;
	
	void setData(URLDialogDataElement data);
	
	URLDialogDataElement getData();
	
	void clear();
}
