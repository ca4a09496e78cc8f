/*
 * Static helpers for archive and path handling in the URL dialog. They detect an archive format
 * from a stream's first bytes, wrap a URL as id:(url) and unwrap it again, and split a possibly
 * nested or proxied address into the chain of parent addresses used for navigation. getTracePaths
 * relies on FileURLParser for proxy and archive nesting and on URLGZipModel for its gzip check.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.data.ProtocolEnum;
import com.tordarel.gui.utils.ProjectUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.aldetec.util.file.FileURLParser;

public class ResourceUtil {

	private final static Set<String> archiveExtensions = new HashSet<String>();
	static{
		archiveExtensions.add("ods");
		archiveExtensions.add("xlsx");
		archiveExtensions.add("xltx");
	}
	
	private static final String protocolSeparator = "://";
	
	/**
	 * Archive wrappers take the form id:(inner URL), the shape that archiveWrapperPattern takes
	 * apart.
	 */
	private static final String zipPrefix  = ProtocolEnum.ZIP.getId() + ":" + "(";
	private static final String gzipPrefix = ProtocolEnum.GZIP.getId() + ":" + "(";
	private static final String tarPrefix  = ProtocolEnum.TAR.getId() + ":" + "(";
	private static final String tgzPrefix  = ProtocolEnum.TGZ.getId() + ":" + "(";
	
	private static final String proxyPrefix = "proxy://";
	private static final String directPrefix = "direct:";
	private static final String proxySocksPrefix = "proxysocks://";
	
	/**
	 * Whole-string match: a word, then ":(", then a greedy group running up to the final ")".
	 */
	private static final Pattern archiveWrapperPattern = Pattern.compile("\\w+?:\\((.*)\\)");
	
	/**
	 * Reads one block of at most 512 bytes (a single read may return fewer) and closes the stream.
	 * It returns the first format whose test matches, checked in the order zip, tar, tgz, gzip; no
	 * match or any exception gives null.
	 */
	public static ProtocolEnum getArchiveType(InputStream is) {
		try {
			byte[] data = new byte[512];
			is.read(data);
			is.close();
			
			if (URLZipModel.testZip(data)) {
				return ProtocolEnum.ZIP; 
			} else if (URLTarModel.testTar(data)) {
				return ProtocolEnum.TAR; 
			} else if (URLTarModel.testTGZ(data)) {
				return ProtocolEnum.TGZ; 
			} else if (URLGZipModel.testGZip(data)) {
				return ProtocolEnum.GZIP; 
			} 
			
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns null for any protocol other than the four archive types.
	 */
	public static String wrapArchive(String sUrl, ProtocolEnum protocolEnum) {
		if (protocolEnum == ProtocolEnum.ZIP) {
			return zipPrefix + sUrl + ")";
		} else if (protocolEnum == ProtocolEnum.GZIP) {
			return gzipPrefix + sUrl + ")";
		} else if (protocolEnum == ProtocolEnum.TAR) {
			return tarPrefix + sUrl + ")";
		} else if (protocolEnum == ProtocolEnum.TGZ) {
			return tgzPrefix + sUrl + ")";
		}
		return null;
	}

	/**
	 * The greedy group keeps nested wrappers intact: tar:(zip:(file:/a.zip)) unwraps to
	 * zip:(file:/a.zip). A string without the wrapper shape gives null.
	 */
	public static String unwrapArchive(final String sUrl) {
		Matcher matcher = archiveWrapperPattern.matcher(sUrl);
		if (!matcher.matches()) return null;
		return matcher.group(1);
	}

	public static boolean isArchiveExtension(final String fileName) {
		final int extIndex = fileName.lastIndexOf(".") + 1;
		return !archiveExtensions.contains(fileName.substring(extIndex).toLowerCase());
	}

	public static URLDialogDataElement[] getTracePaths(String path) {
		
		List<URLDialogDataElement> tracePaths = new ArrayList<URLDialogDataElement>();
		StringBuilder sb = new StringBuilder(path);
		
		tracePaths.add(new URLDialogDataElement(path));
		
		if (sb.substring(sb.length() - 1).equals("/")) {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		String sProxy = FileURLParser.getMostInnerAddress(sb.toString());
		String lowerProxy = sProxy.toLowerCase();
		
		int fromIndex;
		// For proxied addresses the scheme part runs to just past the first // after the innermost
		// address, so it keeps the proxy wrapper and the target scheme together.
		if (lowerProxy.startsWith(proxyPrefix) || lowerProxy.startsWith(directPrefix) || lowerProxy.startsWith(proxySocksPrefix)){
			int i = sb.toString().indexOf(sProxy);
			fromIndex = sb.toString().indexOf("//", sProxy.length() + i) + "//".length(); 
		} else {
			fromIndex = findSchemeEnd(sb.toString());
		}
		String sProtocol = sb.substring(0, fromIndex);
		sb.delete(0, fromIndex);

		// Marks the first slash after the scheme; the entry cut there keeps its trailing slash and
		// ends the walk.
		int firstSlash = sb.indexOf("/");
		while (true) {
			int iDir = sb.lastIndexOf("/");
			int iHash = sb.lastIndexOf(")");
			if (iDir != -1 || iHash != -1) {
				if (iDir > iHash) {
					int delStart = (iHash == -1) ? iDir : iDir + 1;

					if (delStart == 0 && (sb.charAt(delStart) == "/".charAt(0))) {
						sb.delete(delStart, sb.length());
						tracePaths.add(0, new URLDialogDataElement(sProtocol + "/"));
					} else if (firstSlash != delStart) {
						tracePaths.add(0, new URLDialogDataElement(sProtocol + sb.delete(delStart, sb.length()).toString()));
						sb.deleteCharAt(sb.length() - 1);
					}else{
						tracePaths.add(0, new URLDialogDataElement(sProtocol + sb.delete(delStart + 1, sb.length()).toString()));
						break;
					}
				} else {
					// A ")" after the last slash means the rest ends in an archive wrapper. The
					// wrapper itself is listed, except for gzip addresses, and the walk then
					// restarts on the inner address from FileURLParser, using that address's own
					// scheme.
					String val = sProtocol + sb.toString();
					sb.delete(0, sb.length());
					if (!URLGZipModel.isGzip(val)){
						URLDialogDataElement urlDialogDataElement = tracePaths.get(tracePaths.size() - 1);
						// Drops the final entry when it equals this wrapper, so the wrapper is not
						// listed twice.
						if(urlDialogDataElement.toString().equals(val)){
							tracePaths.remove(tracePaths.size() - 1);
						}
						tracePaths.add(0,  new URLDialogDataElement(val.substring(0, iHash + 1 + fromIndex)));
					}
					val = FileURLParser.getInnerAddress(val);
					tracePaths.add(0,  new URLDialogDataElement(sb.append(val).toString()));
					
					fromIndex = findSchemeEnd(val);
					sProtocol = val.substring(0, fromIndex);
					sb.delete(0, fromIndex);
				}
			} else {
				break;
			}
		}
		return tracePaths.toArray(new URLDialogDataElement[tracePaths.size()]);
	}
	
	private static int findSchemeEnd(String sURL){
		int fromIndex = sURL.indexOf(protocolSeparator);
		if (fromIndex == -1){
			fromIndex = 0;
		} else {
			fromIndex = fromIndex + protocolSeparator.length();
		}
		return fromIndex;
	}
	
	/**
	 * A null resource counts as local.
	 */
	public static final boolean isLocal(IResource iResource) {
		if(iResource == null) return true;
		
		return ProjectUtils.isLocal(iResource);
	}
}
