/*
 * Handles "file" and "rse" URLs. parseURL runs the default parse and then rejects any other
 * protocol. openConnection returns connections whose connect does nothing.
 */
package com.tordarel.gui.model;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class RseUrlStreamHandler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		// Each call returns a new anonymous connection whose output stream is whatever the base
		// URLConnection provides.
		return new URLConnection(u) {
			
			@Override
			public void connect() throws IOException {
			}

			@Override
			public OutputStream getOutputStream() throws IOException {
				return super.getOutputStream();
			}
			
			public void writeByte(byte b) {
				
			}
			
		};
	}

	@Override
	protected void parseURL(URL u, String spec, int start, int limit) {
		// The protocol is checked only after the default parse has filled in the URL. Any protocol
		// other than file or rse ends in a RuntimeException.
		super.parseURL(u, spec, start, limit);
		
		String protocol = u.getProtocol();
		
		// Only file and rse URLs are accepted; any other protocol ends in the exception.
		if(protocol.equals("file") || protocol.equals("rse")) {
			return;
		}
		
		throw new RuntimeException("Parse error: The URL protocol name must be ftp!");
	}

}
