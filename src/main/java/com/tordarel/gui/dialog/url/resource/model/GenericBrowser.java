/*
 * Browser variant that puts no restriction on the address and otherwise relies on the shared
 * VirtualBrowser behaviour.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.handler.LoaderResourceHandler;

import java.net.URL;

public class GenericBrowser extends VirtualBrowser{

	public GenericBrowser(LoaderResourceHandler resourceHandler) {
		super(resourceHandler);
		
	}
	public GenericBrowser(final LoaderResourceHandler resourceHandler, final URL contextURL) {
		super(resourceHandler, contextURL);
	}
	
	/**
	 * Always true, so any address is accepted, whatever its protocol.
	 */
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		return true;
	}
}
