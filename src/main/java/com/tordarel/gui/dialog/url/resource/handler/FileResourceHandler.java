package com.tordarel.gui.dialog.url.resource.handler;

import com.tordarel.gui.dialog.url.exception.ProtocolNotSupportedException;
import com.tordarel.gui.dialog.url.resource.data.ProtocolEnum;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.URLFileModel;
import com.tordarel.gui.dialog.url.resource.model.URLStdConsoleModel;

import java.io.File;
import java.net.URL;

import org.aldetec.util.file.FileUtils;

/***
 * Resource handler specialized for local resources.
 * 
 * 
 */
public class FileResourceHandler extends StdResourceHandler implements ResourceHandler {

	public FileResourceHandler() {
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.dialog.url.resource.handler.ResourceHandler#createResourceModel(java.net.URL, java.lang.String)
	 */
	public IResourceModel createResourceModel(URL contextURL, String fileURL) throws Exception {
    	// "-" stands for the standard console and skips wildcard and archive handling.
    	if (fileURL.equals("-")) {
    		return new URLStdConsoleModel();
    	}
    	// if URL is with wild cards, returns URL without wildcards for return an URLFileModel
    	fileURL = getFirstFileNameWitoutWildCards(contextURL, fileURL);
    	
		IResourceModel urlSourceModel = createArchiveModel(contextURL, fileURL);
		
		// Only non-archive URLs reach the local file model.
		if (urlSourceModel == null) {
			urlSourceModel = createFileModel(contextURL, fileURL);
		}
		if(urlSourceModel == null) {
			throw new ProtocolNotSupportedException(fileURL);
		}
		return urlSourceModel;
	}
	
	/**
	 * Create file resource model specialized for local files.
	 * 
	 * @param contextURL
	 * @param fileURL
	 * @return URLFileModel, or null if the URL is not a local file
	 * @throws Exception
	 */
	private static final IResourceModel createFileModel(URL contextURL, String fileURL) throws Exception {
		// Returns null for any protocol other than file.
		URL url = FileUtils.getFileURL(contextURL, fileURL);
		ProtocolEnum protocol = ProtocolEnum.fromString(url.getProtocol());
		if (protocol == ProtocolEnum.FILE) {
			// A '#' in the path would be parsed as a URL fragment, so the ref is appended back to
			// rebuild the real file name.
			String sPath = (url.getRef() != null) ? url.getFile() + "#" + url.getRef() : url.getFile();
			// Relative paths become absolute against the process working directory.
			return new URLFileModel(new File(sPath).getAbsoluteFile());
		} 
		return null;
	}
	
}
