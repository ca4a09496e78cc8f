/*
 * Browser variant that accepts an address only when it resolves to a file-protocol URL.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;

import java.net.MalformedURLException;
import java.net.URL;

import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

public class LocalBrowser extends VirtualBrowser{
	
	private final static String fileProtocol = "file";

	public LocalBrowser(ResourceHandler resourceHandler) {
		super(resourceHandler);
		
	}
	
	public LocalBrowser(final ResourceHandler resourceHandler, final URL projectURL) {
		super(resourceHandler,projectURL);
	}
	
	/**
	 * Resolves the dialog's address, reduces it with FileURLParser.getSimplePathOrServer, and
	 * builds a URL against the inherited contextURL; a MalformedURLException means the address is
	 * unsupported. The protocol is compared case-insensitively, so FILE also matches.
	 */
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		URL url;
		try{
			String address = dataElement.getURLDataResolved();
			address = FileURLParser.getSimplePathOrServer(address);
			url = FileUtils.getFileURL(contextURL, address);
		} catch (MalformedURLException e){
			return false;
		}
		return fileProtocol.equals(url.getProtocol().toLowerCase()) ? true : false;
	}
}
