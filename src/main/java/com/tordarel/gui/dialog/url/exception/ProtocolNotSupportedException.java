package com.tordarel.gui.dialog.url.exception;

/**
 * Thrown when no handler or panel supports the protocol of a URL.
 */
public class ProtocolNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String url;

	public ProtocolNotSupportedException(String url) {
		super("Protocol not supported: " + url);
		this.url = url;
	}

	/**
	 * The part of the URL before the first colon; empty when the URL names none.
	 */
	public String getProtocol() {
		// "zip:archive" gives "zip", "C:/data" gives "C", and "data.txt" or a null URL gives "".
		int colon = url == null ? -1 : url.indexOf(':');
		return colon < 0 ? "" : url.substring(0, colon);
	}

}
