/*
 * Edits the XSD schema setting of an XML extract reader and turns its path list into escaped URLs
 * for schema parsing. The cell value may hold several paths joined by the default path separator;
 * each path is resolved against the project URL of the component's graph. Failures are reported in
 * an error dialog, and parsing then gets null.
 */
package com.tordarel.gui.jface.viewers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.aldetec.data.Defaults;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.file.SandboxUrlUtils;

import com.tordarel.gui.editors.tree.reader.AbstractReaderConfig;

public class XmlMappingCellEditor extends AbstractSchemaCellEditor {

	private static final String description = "XML Extract: edit mapping based on XSD specification";

	public XmlMappingCellEditor(Composite parent, String cellValue, AbstractReaderConfig<?> config) {
		super(parent, cellValue, config);
	}
	
	/**
	 * Sets the title shown by the reader configuration's dialog.
	 */
	@Override
	protected void prepare() {
		readerConfig.setDialogTitle(description);
	}

	protected URL[] resolveSchemaUrls(String cellValue) {
		try {
			// MalformedURLException is a subclass of IOException, so the first handler also covers
			// malformed paths.
			return toEscapedUrls(readerConfig.getComponent().getGraph().getProjectURL(), cellValue);
		} catch (IOException e) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
				"I/O Exception",
				"Schema path could not be initialized from URL.\n\n" + e.getMessage());
		} catch (URISyntaxException e) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
				"URL Syntax Exception",
				"Schema path could not be initialized from URL.\n\n" + e.getMessage());
		}
		return null;
	}
	
	public static URL[] toEscapedUrls(URL projectURL, String schemaURLs) throws MalformedURLException, URISyntaxException {
		String[] files = schemaURLs.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
		URL[] urls = new URL[files.length];
		for (int i = 0; i < files.length; i++) {
			// Resolves each path against the project URL; the loop keeps the input order, so
			// urls[i] matches files[i].
			URL url = FileUtils.getFileURL(projectURL, files[i], true);
			URI escapedURI;
			// The multi-argument URI constructors quote characters that are illegal in a URI, so a
			// space in the path becomes %20. Archive URLs keep their path as the scheme-specific
			// part; sandbox URLs use the host as authority; all others keep user info, host and
			// port.
			if (FileUtils.isArchiveURL(url)) {
				escapedURI = new URI(url.getProtocol(), url.getPath(), url.getRef());
			}
			else if (SandboxUrlUtils.isSandboxUrl(url)) {
				escapedURI = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), url.getRef());
			}
			else {
				escapedURI = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			}
			 
			// The escaped string is resolved against the original URL, which supplies any context
			// the rebuilt URI omits.
			urls[i] = new URL(url, escapedURI.toString());
		}
		return urls;
	}

	@Override
	protected Object parseSchema(String schemaUrls) {
		return resolveSchemaUrls(schemaUrls);
	}
	
}
