/*
 * Presents a zip archive, read once in full from a parent stream, as a browsable directory tree
 * for the URL dialog. The constructor groups entries by their directory through readZipEntries,
 * ordered by ZipItem so that a parent group is handled before its contents. buildTree then links
 * them into ArchiveTreeItem nodes under an artificial root with no entry, and keeps the node named
 * by the requested source as currentItem. The query methods read currentItem, where a null entry
 * means the archive root; setResource moves it, and listURLResources and getParent turn nodes into
 * URLResource addresses built on resourcePrefix.
 */
package com.tordarel.gui.dialog.url.resource.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * URLResourceModel for zip. Works as container.
 * 
 *
 */
public class URLZipModel implements IResourceModel {

	/**
	 * Node being browsed; its ZipEntry is null when it is the artificial root.
	 */
	private ArchiveTreeItem<ZipEntry> currentItem;
	/**
	 * Address prefix for entries, e.g. parentLocation "x.zip" gives "zip:(x.zip)#", to which a
	 * full entry name is appended.
	 */
	private final String resourcePrefix;
	private final String parentLocation;
	/**
	 * Four leading bytes compared by testZip.
	 */
	private static byte[] zipSignature = new byte[] { 80, 75, 3, 4 };
	
	/**
	 * Reads the whole archive from the given stream and selects the entry named by currentSource.
	 * @param currentSource
	 * @param parentSource
	 * @param parentLocation
	 */
	public URLZipModel(String currentSource, InputStream parentSource, String parentLocation){
		resourcePrefix = "zip:(" + parentLocation + ")" + "#";
		this.parentLocation = parentLocation;
		currentItem = buildTreeFromStream(parentSource, currentSource);
	}
	
	/**
	 * An IOException while reading is rethrown unchecked, so the constructor fails instead of
	 * producing a partial tree.
	 */
	private ArchiveTreeItem<ZipEntry> buildTreeFromStream(InputStream parentSource, String currentSource){
		Map<ZipItem, List<ZipEntry>> allEntries;
		try {
			allEntries = readZipEntries(new ZipInputStream(parentSource));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return buildTree(allEntries, currentSource);
	}
	
	/**
	 * Builds nodes group by group in ZipItem order and returns the first node whose entry name
	 * equals currentSource exactly, including a directory's trailing slash; with no match the root
	 * wrapper is returned.
	 */
	private ArchiveTreeItem<ZipEntry> buildTree(Map<ZipItem, List<ZipEntry>> allEntries, String currentSource){
		//first entry is always an artificial "root", the easiest way to catch is that the currentSource is ""
		ArchiveTreeItem<ZipEntry> treeWrapper = new ArchiveTreeItem<ZipEntry>(null, null);
		// Maps a directory path without trailing slash to its node so later groups can find their
		// parent; seeded with the root under "".
		Map<String, ArchiveTreeItem<ZipEntry>> archiveItems = new HashMap<String, ArchiveTreeItem<ZipEntry>>();
		archiveItems.put("",treeWrapper);
		boolean entryFound = false;
		
		for (Map.Entry<ZipItem, List<ZipEntry>> e : allEntries.entrySet()){
			ArchiveTreeItem<ZipEntry> parent = archiveItems.get(e.getKey().parentPath);
			// A group whose directory has no entry of its own, e.g. an archive listing only
			// "a/b/c.txt", gets synthetic directory nodes "a/" and "a/b/".
			if (parent == null){
				parent= ensureDirectoryItem(archiveItems,e.getKey().parentPath);
			}
			for (ZipEntry zipEntry : e.getValue()){
				ArchiveTreeItem<ZipEntry> item = new ArchiveTreeItem<ZipEntry>(zipEntry, parent);
				if (!entryFound && currentSource.equals(zipEntry.getName())){
					//don't want to disambiguate how archive URLs are written -> the first entry is used
					treeWrapper = item; 
					entryFound = true;
				}
				// Only directory entries are registered, under their stripped path, since files
				// never parent other nodes.
				if (zipEntry.isDirectory()){
					archiveItems.put(e.getKey().path, item);
				}
				parent.addChild(item);
			}
		}
		
		return treeWrapper;
	}
	
	/**
	 * Returns the node for prvDir, creating missing ancestors first; the recursion ends at "",
	 * which buildTree always maps to the root. Synthetic entries get the directory name plus a
	 * trailing slash and time 0.
	 */
	private ArchiveTreeItem<ZipEntry> ensureDirectoryItem(
			Map<String, ArchiveTreeItem<ZipEntry>> archiveItems, String prvDir) {
		ArchiveTreeItem<ZipEntry> parentItem = archiveItems.get(prvDir);
		if (parentItem == null){
			parentItem = ensureDirectoryItem(archiveItems, parentDirectory(prvDir));
			ZipEntry entry = new ZipEntry(prvDir + "/");
			entry.setTime(0);
			ArchiveTreeItem<ZipEntry> currentItem = new ArchiveTreeItem<ZipEntry>(entry, parentItem);
			archiveItems.put(prvDir, currentItem);
			parentItem.addChild(currentItem);
			parentItem = currentItem;
		}
		return parentItem;
	}
	
	/**
	 * Directory entries are keyed by their own path, files by their containing directory; entries
	 * of one key share a list in stream order. E.g. "a/", "a/f.txt" and "g.txt" give keys (a,
	 * dir), ("", file) and (a, file), iterated by the TreeMap in that order.
	 */
	private Map<ZipItem,List<ZipEntry>> readZipEntries(ZipInputStream zin) throws IOException{
		Map<ZipItem, List<ZipEntry>> allEntries = new TreeMap<URLZipModel.ZipItem, List<ZipEntry>>();
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null){
			String fName = stripTrailingSlash(entry.getName());
			String dir = entry.isDirectory() ? fName : parentDirectory(fName);
			ZipItem dirItem = new ZipItem(dir,entry.isDirectory());
			List<ZipEntry> lEntries = allEntries.get(dirItem);
			if (lEntries == null){
				lEntries = new ArrayList<ZipEntry>();
				allEntries.put(dirItem, lEntries);
			}
			lEntries.add(entry);
		}
		return allEntries;
	}

	/**
	 * Text before the last slash, or "" for a top-level name.
	 */
	private String parentDirectory(String filePath) {
		int i = filePath.lastIndexOf("/");
		return (i == -1) ? "" : filePath.substring(0, i);
	}
	
	private String baseName(String filePath){
		int i = filePath.lastIndexOf("/");
		return (i==-1) ? filePath : filePath.substring(i+1);
	}
	
	/**
	 * Removes one trailing slash, so "a/b/" becomes "a/b".
	 */
	private String stripTrailingSlash(String filePath){
		if (String.valueOf(filePath.charAt(filePath.length()-1)).equals("/")){
			return filePath.substring(0,filePath.length()-1);
		} else {
			return filePath;
		}
	}
	
	/**
	 * Archive contents are reported readable and existing without any check.
	 */
	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean exists() {
		return true;
	}

	/**
	 * Full entry name of the current node: a directory keeps its trailing slash and a file gives
	 * its own path; "" at the root.
	 */
	@Override
	public String getCurrentDirectory() {
		if (currentItem.getURLSource() == null){
			return "";
		}
		return currentItem.getURLSource().getName();
	}

	@Override
	public long getLastModified(){
		if (currentItem.getURLSource() == null){
			return 0;
		}
		return currentItem.getURLSource().getTime();
	}
	
	/**
	 * ZipEntry.getSize may be -1 when the size is not known.
	 */
	@Override
	public long getLength() {
		if (currentItem.getURLSource() == null){
			return 0;
		}
		return currentItem.getURLSource().getSize();
	}

	@Override
	public ArchiveTreeItem<ZipEntry> getResource() {
		return currentItem;
	}

	/**
	 * The root counts as a directory.
	 */
	@Override
	public boolean isDirectory() {
		ZipEntry zipEntry = currentItem.getURLSource();
		return (zipEntry == null) ? true : zipEntry.isDirectory();
	}

	@Override
	public boolean isRoot() {
		ZipEntry entry = currentItem.getURLSource();
		if (entry == null){
			return true;
		}
		String currentSource = currentItem.getURLSource().getName();
		return (currentSource == null || currentSource.equals(""));
	}

	/**
	 * Lists the directory being browsed: the current node when it is the root or a directory,
	 * otherwise its parent. The ".." resource comes first, then one resource per child addressed
	 * as resourcePrefix plus the full entry name and shown by its last path part, e.g. "a/b/"
	 * shows as "b".
	 */
	@Override
	public URLResource[] listURLResources() {
		List<URLResource> resources = new ArrayList<URLResource>();
		ZipEntry entry = currentItem.getURLSource();
		ArchiveTreeItem<ZipEntry> currentDir = (entry == null) ? currentItem : null;
		if (currentDir == null){
			currentDir = (currentItem.getURLSource().isDirectory()) ? currentItem : currentItem.getParentTreeWrapper();
		}
		resources.add(createParentResource(currentDir));
		for (ArchiveTreeItem<ZipEntry> item : currentDir.getURLSources()){
			URLResource resource = new URLResource(item, resourcePrefix + item.getURLSource().getName(), item.getURLSource().isDirectory());
			resource.setName(baseName(stripTrailingSlash(item.getURLSource().getName())));
			resource.setFileSize(item.getURLSource().getSize());
			resource.setLastModified(item.getURLSource().getTime());
			resources.add(resource);
		}
		return resources.toArray(new URLResource[resources.size()]);
	}

	@Override
	public void release() {
		//don't close the parent resource
		
	}

	/**
	 * Expects an ArchiveTreeItem from this model's tree, such as one carried by a listed
	 * URLResource; any other type fails with a ClassCastException.
	 */
	@Override
	public void setResource(Object resource) {
		currentItem = (ArchiveTreeItem<ZipEntry>)resource;
		
	}

	/**
	 * Compares the first four bytes with zipSignature; longer arrays are cut to four first, and
	 * shorter arrays never match because Arrays.equals also compares lengths.
	 */
	public static boolean testZip(byte[] data) {
		if (data.length > 4){
			byte[] tmp = new byte[4];
			System.arraycopy(data, 0, tmp, 0, 4);
			data = tmp;
		}
		return Arrays.equals(zipSignature, data);
	}
	
	/**
	 * Grouping key: path is a directory, parentPath is the directory whose node the group's
	 * entries attach to, and depth makes a directory's own group sort before the group of files
	 * inside it.
	 */
	private static final class ZipItem implements Comparable<ZipItem>{
	
		private String path;
		private String parentPath;
		private int depth;
		private boolean isDirectory;
		
		public ZipItem(String dir, boolean isDir) {
			this.path = dir;
			this.isDirectory = isDir;
			// Files start one level deeper than their directory, so directory "a" has depth 0
			// while files in "a" have depth 1.
			depth = (isDir) ? 0 : 1;
			computeParentAndDepth();
		}

		private void computeParentAndDepth(){
			int inx = 0;
			int lastInx = -1;
			// Counts slashes after the first character; a slash at position 0 is not counted.
			while ((inx=path.indexOf("/", inx+1)) != -1){
				depth++;
				lastInx = inx;
			}
			if (isDirectory){
				parentPath = (lastInx == -1) ? "" : path.substring(0,lastInx);	
			} else {
				// A file group attaches to its own directory, not to that directory's parent.
				parentPath = path;
			}
		}
		
		@Override
		public int compareTo(ZipItem o) {
			if (depth == o.depth){
				return path.compareTo(o.path);
			}
			return (depth < o.depth) ? -1 : 1;
		}
		
	}

	@Override
	public String getResourceString() {
		if (currentItem.getURLSource() == null){
			return resourcePrefix;
		}
		return resourcePrefix + currentItem.getURLSource().getName();
	}

	/**
	 * Reports success without changing the archive.
	 */
	@Override
	public boolean mkDir(String directory) {
		return true;
	}
	
	/**
	 * Builds the ".." entry: a node without a parent node links back to "zip:(" + parentLocation +
	 * ")", any other node to resourcePrefix wrapped in "zip:(...)". The resource carries the given
	 * node itself and is flagged as not a directory.
	 */
	private URLResource createParentResource(ArchiveTreeItem<ZipEntry> treeWrapper){
		String parentPath = (treeWrapper.getParentTreeWrapper() == null) ? parentLocation : null;
		parentPath = parentPath == null ? resourcePrefix : parentPath;
		if (parentPath == null){
			parentPath = treeWrapper.getParentTreeWrapper().getURLSource().getName();
		}
		parentPath = "zip:(" + parentPath + ")";
		URLResource resource = new URLResource(treeWrapper, parentPath, false);
		resource.setUnknownResource(false);
		resource.setName("..");
		return resource;
	}
	
	@Override
	public URLResource getParent() {
		return createParentResource(currentItem);
	}

	@Override
	public void validateConnection() throws Exception {//local resource, no need to validate
		
	}

	@Override
	public boolean createFileSupported() {
		return false;
	}

	@Override
	public boolean createFile() {
		return false;
	}
	
}
