/*
 * Supplies steps shared by the concrete resource handlers: expanding a wildcard URL to its first
 * match, turning an archive URL into a ZIP, TAR, GZIP or TGZ model, and opening the archive's
 * stream. Subclasses call these from createResourceModel. getInputStream is the hook a subclass
 * overrides to read archives from another source.
 */
package com.tordarel.gui.dialog.url.resource.handler;

import com.tordarel.gui.dialog.url.URLConstants;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.URLGZipModel;
import com.tordarel.gui.dialog.url.resource.model.URLTarModel;
import com.tordarel.gui.dialog.url.resource.model.URLZipModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.aldetec.enums.ArchiveType;
import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.file.WcardPattern;

/***
 * Default ResourceHandler implementation handler.
 * 
 */
public abstract class StdResourceHandler {
	
	public StdResourceHandler() {
	}
    
    /**
     * Create archive model (eg. ZIP or TAR)
     * @param fileURL
     * @return
     * @throws IOException 
     */
    public IResourceModel createArchiveModel(URL contextURL, String fileURL) throws IOException {
        IResourceModel urlSourceModel;
        StringBuilder anchor, innerString;
        InputStream innerIs;
    	// Non-archive URLs return null, so callers can try their own kind of model next.
    	if (!FileURLParser.isArchiveURL(fileURL)) {
    		return null;
    	}
    	anchor = new StringBuilder();
    	innerString = new StringBuilder();
    	innerString.append(FileURLParser.getInnerAddress(fileURL));
    	// getArchiveType fills anchor, which the ZIP, TAR and TGZ models receive; the second
    	// builder is a throwaway.
    	ArchiveType archiveType = FileURLParser.getArchiveType(fileURL, new StringBuilder(), anchor); 
    	innerIs = getInputStream(contextURL, innerString.toString());
    	switch (archiveType) {
    	case ZIP:
    		urlSourceModel = new URLZipModel(anchor.toString(), innerIs, innerString.toString());
    		break;
    	case TAR:
    		urlSourceModel = new URLTarModel(anchor.toString(),innerIs, innerString.toString(), false);
    		break;
    	case GZIP: 
    		urlSourceModel = new URLGZipModel(getGZipName(innerString.toString()), innerIs, innerString.toString());
    	    break;
    	case TGZ:
    		// TGZ decompresses the stream here and hands it to the TAR model, flagged true.
    		urlSourceModel = new URLTarModel(anchor.toString(),new GZIPInputStream(innerIs), innerString.toString(), true);
    		break;
    	default:
    		urlSourceModel = null;
    	}
    	return  urlSourceModel;
    }

	public String getFirstFileNameWitoutWildCards(URL context, String sUrl) throws IOException {
		WcardPattern wPattern = new WcardPattern();
    	wPattern.setParent( context);
    	wPattern.addPattern(sUrl, URLConstants.URL_SEPARATOR);
    	List<String> files = null;
    	try {
    		// A pattern source that cannot list files throws UnsupportedOperationException, which
    		// is treated the same as no match, so the URL comes back unchanged.
    		files = wPattern.filenames();
    	} catch (UnsupportedOperationException ignore) {
    	}
    	if (files == null || files.size() == 0) {
    		return sUrl;
    	}
    	
    	return files.get(0);
	}
    
	/**
	 * @param url
	 * @return
	 */
	protected static String getGZipName(String url) {
		int idxH = url.lastIndexOf("#");
		int idxB = url.lastIndexOf("/");
		int idxT = url.lastIndexOf(":");
		int idxR = url.lastIndexOf(")");
		// For "/data/logs/app.log.gz", idxH, idxT and idxR are -1 and idxB is 10, so idxX becomes
		// 11 and the name is substring(11, 18), which is "app.log".
		int idxX = idxH + 2 > idxB ? idxH + 1: idxB + 1;
		idxX = idxX > idxT ? idxX : idxT;
		if (idxX == -1) {
			return null;
		}
		// A closing parenthesis after the start ends the name there, with no suffix removed;
		// otherwise the last three characters are dropped.
		if (idxR > idxX) {
			return url.substring(idxX, idxR);
		} else {
			return url.substring(idxX, url.length() - 3);
		}
		
	}
	
	/**
	 * return InputStream from the specified url, used for archives processing
	 * @param contextURL
	 * @param strUrl
	 * @return
	 * @throws IOException
	 */
	protected InputStream getInputStream(URL contextURL, String strUrl) throws IOException {
		// Default source for archive bytes; LoaderResourceHandler overrides this to read through
		// its loader.
		return FileUtils.getInputStream(contextURL, strUrl);
	}
	
}
