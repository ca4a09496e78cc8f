/*
 * Browser variant that accepts an address when it resolves to an ftp, sftp, http or https URL.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

public class RemoteBrowser extends VirtualBrowser{
	
	/**
	 * Lowercase names of the protocols treated as remote; lookups lowercase the URL's protocol
	 * first.
	 */
	private final static Set<String> remoteProtocols = new HashSet<String>();
	static{
		remoteProtocols.add("ftp");
		remoteProtocols.add("sftp");
		remoteProtocols.add("http");
		remoteProtocols.add("https");
	}

	public RemoteBrowser(ResourceHandler resourceHandler) {
		super(resourceHandler);
		
	}
	
	public RemoteBrowser(final ResourceHandler resourceHandler, final URL projectURL) {
		super(resourceHandler,projectURL);
	}
	
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		URL url;
		try{
			String address = dataElement.getURLDataResolved();
			address = FileURLParser.getSimplePathOrServer(address);
			url = FileUtils.getFileURL(contextURL, address);
		} catch (MalformedURLException e){
			return false;
		}
		String protocol = url.getProtocol().toLowerCase();
		return remoteProtocols.contains(protocol) ? true : false;
	}
	
}
