/*
 * Checked exception that ties a wrapped failure to the URL dialog data element it concerns.
 */
package com.tordarel.gui.dialog.url.exception;

import com.tordarel.gui.dialog.url.URLDialogDataElement;

public class UrlDialogException extends Exception {

	private static final long serialVersionUID = 1L;

	protected URLDialogDataElement dataElement;
	
	public UrlDialogException(URLDialogDataElement dataElement, Exception e) {
		// Reuses the cause's message, so a null cause throws NullPointerException here.
		super(e.getMessage(), e);
		this.dataElement = dataElement;
	}
	
	public URLDialogDataElement getDataElement() {
		return dataElement;
	}
}
