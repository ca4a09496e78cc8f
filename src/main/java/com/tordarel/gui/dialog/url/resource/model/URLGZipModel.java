/*
 * Represents a single gzip stream as a one-entry listing. The constructor only checks that the
 * input opens as gzip, records the stream's available() value and closes it. All later answers
 * come from the stored entry name and the location string built from gzipPrefix, which isGzip
 * recognizes.
 */
package com.tordarel.gui.dialog.url.resource.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class URLGZipModel implements IResourceModel {

	private String parentLocation;
	private String gzipLocation;
	private String entryName;
	private int available;
	
	/**
	 * The two leading bytes that testGZip compares against.
	 */
	private static byte[] gzipMagic = {(byte)31, (byte)139};
	private static String gzipPrefix = "gzip:(";
	
	/**
	 * The GZIPInputStream constructor reads the header, so input that is not gzip throws
	 * IOException here. Closing the gzip stream also closes innerIs.
	 */
	public URLGZipModel(String gZipName, InputStream innerIs, String parentLocation)
			throws IOException {
		this.entryName = gZipName;
		this.parentLocation = parentLocation;
		// E.g. parent "/tmp/a.gz" gives "gzip:(/tmp/a.gz)".
		this.gzipLocation = gzipPrefix + parentLocation + ")";
		GZIPInputStream gzin = new GZIPInputStream(innerIs,16); 
		available = gzin.available();
		gzin.close();  
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public String getCurrentDirectory() {
		return "";
	}
	@Override
	public long getLastModified() {
		return 0;
	}

	@Override
	public long getLength() {
		return available;
	}

	@Override
	public Object getResource() {
		return entryName;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isRoot() {
		return true;
	}

	/**
	 * Returns exactly two entries, the ".." entry from getParent and the stream's own entry, both
	 * with the same location.
	 */
	@Override
	public URLResource[] listURLResources() {
		URLResource urlSourceBack = getParent();
		URLResource urlSource = new URLResource(entryName, gzipLocation, false);
		urlSource.setFileSize(available);
		urlSource.setLastModified(getLastModified());
		urlSource.setName(entryName);
		return new URLResource[]{urlSourceBack, urlSource};
	}

	@Override
	public void release() {
		
	}

	@Override
	public void setResource(Object resource) {
		this.entryName = (String) resource;
	}
	
	/**
	 * Longer input is cut to its first two bytes. Input shorter than two bytes never matches,
	 * because the array lengths differ.
	 */
	public static boolean testGZip(byte[] data) {
		if (data.length > 2) {
			byte[] tmp = new byte[2];
			System.arraycopy(data, 0, tmp, 0, 2);
			data = tmp;
		}
		return Arrays.equals(gzipMagic, data);
	}
	
	public static boolean isGzip(String value) {
		return value.startsWith(gzipPrefix);
	}

	@Override
	public String getResourceString() {
		return gzipLocation;
	}

	@Override
	public boolean mkDir(String directory) {
		return true;
	}

	@Override
	public URLResource getParent() {
		URLResource urlSourceBack = new URLResource(entryName, gzipLocation, false);
		urlSourceBack.setFileSize(0);
		urlSourceBack.setUnknownResource(false);
		urlSourceBack.setLastModified(getLastModified());
		urlSourceBack.setName("..");
		return urlSourceBack;
	}

	@Override
	public void validateConnection() throws Exception {
		
	}

	@Override
	public boolean createFile() {
		return false;
	}

	@Override
	public boolean createFileSupported() {
		return false;
	}

}
