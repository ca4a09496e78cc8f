package com.tordarel.gui.dialog.url.editor;

import java.net.MalformedURLException;
import java.net.URL;

import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

/**
 * Picks the editor page that fits a URL typed by the user.
 * 
 */
class RemoteUrlChecker {

	/**
	 * @param sURLData String representation of the url typed by user
	 * @return <code>EditorPage</code> local file page for file URLs and malformed ones, remote file page otherwise
	 */
	public static EditorPage checkRemoteUrl(String sURLData) {
		URL url = null;
		try {
			// The input is first reduced by FileURLParser.getSimplePathOrServer, so the protocol
			// check below looks at that reduced form, not the raw text.
			sURLData = FileURLParser.getSimplePathOrServer(sURLData);
			url = FileUtils.getFileURL((URL)null, sURLData);
					} catch (MalformedURLException e) {
						// A string that cannot be made into a URL falls back to the local page
						// instead of reporting an error.
						return new LocalFileControl();
					}
		
		// decides whether the input url belongs to local file
		if("file".equals(url.getProtocol().toLowerCase()))
			return new LocalFileControl();

		// Any non-file protocol, for example ftp or http, gets the remote page.
		return new UrlEditorPages();
	}
}
