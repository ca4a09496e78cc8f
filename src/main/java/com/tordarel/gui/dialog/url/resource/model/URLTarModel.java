/*
 * Reads a tar or gzipped tar stream once, builds an in-memory tree of its entries, and then
 * answers browsing queries from that tree without touching the stream again. Entries are grouped
 * and sorted by directory depth so that each directory node exists before its contents are
 * attached. Directories that have no record of their own are created as synthetic entries. The
 * model points at one tree node, currentItem: either the entry named by the requested source or an
 * entry-less root wrapper. setResource moves it to another node, and child URLs are formed by
 * prefixing entry names with a location that nests the parent location inside the archive type id.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.aldetec.enums.ArchiveType;

public class URLTarModel implements IResourceModel {

	private ArchiveTreeItem<TarEntry> currentItem;
	private final String archiveLocation;
	private final String parentLocation;
	private boolean tgz;

	public URLTarModel(String currentSource, InputStream parentSource, String parentLocation, boolean isTGZ) {
		this.tgz = isTGZ;
		// For the parent location "file:/x.tar" this is the type id followed by ":(file:/x.tar)#".
		this.archiveLocation = getArchiveType() + ":(" + parentLocation + ")" + "#";
		this.parentLocation=parentLocation;
		// The whole parent stream is consumed here. On an IOException buildTree returns an empty
		// root wrapper.
		this.currentItem = buildTree(parentSource, currentSource);
	}



	private ArchiveTreeItem<TarEntry> buildTree(InputStream parentSource, String currentSource) {
		TarInputStream tin = null;
		Map<TarItem, List<TarEntry>> allEntries;
		try {
			tin = new TarInputStream(parentSource);
			allEntries = readEntries(tin);
		} catch (IOException e) {
			e.printStackTrace();
			return new ArchiveTreeItem<TarEntry>(null, null);
		}
		return buildTreeWrapper(allEntries, currentSource);
	}
	
	private Map<TarItem, List<TarEntry>> readEntries(TarInputStream tin) throws IOException {
		// A TreeMap sorted by TarItem puts shallower keys first. buildTreeWrapper relies on this
		// order, so a directory's node is registered before any entry that names it as parent.
		Map<TarItem, List<TarEntry>> allEntries = new TreeMap<TarItem, List<TarEntry>>();
		TarEntry entry;
		while ((entry = tin.getNextEntry()) != null) {
			String fName=stripTrailingSlash(entry.getName());
			// Directories are keyed by their own path and files by their containing directory, so
			// "a/b/c.txt" joins the list under the file key "a/b". Entries with equal keys share
			// one list.
			String dir= entry.isDirectory() ? fName : getParentDirectory(fName);
			TarItem dirItem=new TarItem(dir, entry.isDirectory());
			List<TarEntry> lEntries = allEntries.get(dirItem);
			if (lEntries == null) {
				lEntries = new ArrayList<TarEntry>();
				allEntries.put(dirItem, lEntries);
			}
			lEntries.add(entry);
		}
		
		return allEntries;
	}
	
	
	private ArchiveTreeItem<TarEntry> buildTreeWrapper(Map<TarItem, List<TarEntry>> allEntries, String currentSource) {
		ArchiveTreeItem<TarEntry> treeWrapper = new ArchiveTreeItem<TarEntry>(null, null);
		Map<String, ArchiveTreeItem<TarEntry>> archiveItems = new HashMap<String, ArchiveTreeItem<TarEntry>>();
		// The empty path maps to the root wrapper, which ends the parent recursion in
		// ensureParentItem.
		archiveItems.put("", treeWrapper);
		boolean entryFound = false;
		for (Map.Entry<TarItem, List<TarEntry>> e : allEntries.entrySet()) {
			ArchiveTreeItem<TarEntry> parent = archiveItems.get(e.getKey().parentPath);
			if (parent == null) {
				// Reached when the archive has no record for this directory. Synthetic nodes are
				// created for it and for any missing ancestors.
				parent = ensureParentItem(archiveItems, e.getKey().parentPath);
			}
			for (TarEntry zipEntry : e.getValue()) {
				ArchiveTreeItem<TarEntry> item = new ArchiveTreeItem<TarEntry>(zipEntry, parent);
				// The match is against the raw entry name, so a directory must be requested with
				// its trailing slash, e.g. "a/b/". Only the first match is kept; with none, the
				// root wrapper stays current.
				if (!entryFound && currentSource.equals(zipEntry.getName())) {
					treeWrapper = item;
					entryFound = true;
				}
				if (zipEntry.isDirectory()) {
					// Only directories become parents. The key path has no trailing slash, which
					// matches the parentPath lookups.
					archiveItems.put(e.getKey().path, item);
				}
				parent.addChild(item);
			}
		}
		return treeWrapper;
	}
	
	private ArchiveTreeItem<TarEntry>  ensureParentItem(Map<String, ArchiveTreeItem<TarEntry>> archiveItems, String prvDir) {
		//for the archival records that do not contain directories//
		ArchiveTreeItem<TarEntry> currentItem = null;
		// For "a/b" with neither "a" nor "a/b" recorded, the recursion first creates "a/" under
		// the root, then "a/b/" under it, each with modification time 0.
		ArchiveTreeItem<TarEntry> parentItem = archiveItems.get(prvDir);
		if (parentItem == null) {
			parentItem = ensureParentItem(archiveItems, getParentDirectory(prvDir));
			TarEntry entry = new TarEntry(prvDir + "/");
			entry.setModTime(0);
			currentItem = new ArchiveTreeItem<TarEntry>(entry, parentItem);
			archiveItems.put(prvDir, currentItem);
			parentItem.addChild(currentItem);
			return currentItem;
		}
		return parentItem;
	}
	
	//returns parent directory of a file/folder or empty string if a member of root//
	private String getParentDirectory(String filePath) {
		int i = filePath.lastIndexOf("/");
		return i == -1 ? "" : filePath.substring(0, i) ;
	}
	
	private String getBaseName(String filePath) {
		int i = filePath.lastIndexOf("/");
		return i == -1 ? filePath : filePath.substring(i + 1);
	}
	
	private String stripTrailingSlash(String filePath) {
		// "a/b/" becomes "a/b", so directory names can be split by getParentDirectory and
		// getBaseName.
		if (String.valueOf(filePath.charAt(filePath.length() - 1)).equals("/")) {
			return filePath.substring(0, filePath.length() - 1);
		}
		return filePath;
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
		if (currentItem.getURLSource() == null){
			return "";
		}
			
		return currentItem.getURLSource().getName();
	}

	@Override
	public long getLastModified() {
		return currentItem.getURLSource() == null ? 0 : currentItem.getURLSource().getModTime().getTime();
	}

	@Override
	public long getLength() {
		return currentItem.getURLSource() == null ? 0 : currentItem.getURLSource().getSize();
	}

	@Override
	public Object getResource() {
		return currentItem;
	}
	
	

	@Override
	public boolean isDirectory() {
		TarEntry tarEntry = currentItem.getURLSource();
		return tarEntry == null ? true : tarEntry.isDirectory();
	}

	@Override
	public boolean isRoot() {
		if (currentItem.getURLSource() == null) {
			return true;
		}
		String currentSource=currentItem.getURLSource().getName();
		return (currentSource == null || currentSource.equals("")) ? true : false;
	}

	@Override
	public URLResource[] listURLResources() {
		List<URLResource> resources = new ArrayList<URLResource>();
		TarEntry entry = currentItem.getURLSource();
		// The directory shown is the wrapper or a directory node itself. For a file node it is the
		// file's parent node, so the file's siblings are listed.
		ArchiveTreeItem<TarEntry> currentDir = entry == null ? currentItem : null;
		if (currentDir == null) {
			currentDir = currentItem.getURLSource().isDirectory() ? currentItem : currentItem.getParentTreeWrapper();
		}
		// The ".." item is added every time, even at the archive root, where it leads out to the
		// parent location.
		resources.add(createParentResource(currentDir));

		for (ArchiveTreeItem<TarEntry> item : currentDir.getURLSources()) {
			// Each child URL is archiveLocation plus the raw entry name. Its display name is the
			// last path part, so "a/b/" is shown as "b".
			URLResource resource = new URLResource(item, archiveLocation + item.getURLSource().getName(), item.getURLSource().isDirectory());
			resource.setName(getBaseName(stripTrailingSlash(item.getURLSource().getName())));
			resource.setFileSize(item.getURLSource().getSize());
			resource.setLastModified(item.getURLSource().getModTime().getTime());
			resources.add(resource);
		}
		return resources.toArray(new URLResource[resources.size()]);
	}

	
	@Override
	public void release() {
	}
	
	@Override
	public void setResource(Object resource) {
		currentItem=(ArchiveTreeItem<TarEntry>) resource;
	}
	
	/**
	 * Tests data if it is in Tar format.
	 */
	public static boolean testTar(byte[] data) {
		// Checks the first 512-byte header against the ustar field layout. Fields start at name 0,
		// mode 100, uid 108, gid 116, size 124, mtime 136, checksum 148, type flag 156, link name
		// 157, magic 257, version 263, user 265, group 297, and device numbers 329 and 337.
		if (data.length < 512) {
			return false;
		}
		if (data[0] == 0) { //filename has zero length//
			return false;
		}
		int lastPos = 100;
		if (!isNullField(data, 1, lastPos)) {
			return false; //filename contains zeros//
		}
		// For mode, size, mtime and checksum, the first byte only has to be non-NUL and is not
		// itself digit-checked. The remaining bytes must be digits followed by padding.
		if (data[lastPos] == 0) {
			return false; //file mode has zero length//
		}
		++lastPos;
		// Java evaluates arguments left to right, so the old lastPos is the start and the advanced
		// one the end. Mode is checked from 101 to 108 because byte 100 was tested separately.
		if (!isOctalField(data, lastPos, lastPos += 7)) { //file mode is not octal//
			return false;
		}
		if (!isOctalField(data, lastPos, lastPos += 8)) {
			return false; //user id is not octal//
		}
		if (!isOctalField(data, lastPos, lastPos += 8)) {
			return false; //group id is not octal//
		}
		if (data[lastPos] == 0) { //file size has zero length//
			return false;
		}
		++lastPos;
		if (!isOctalField(data, lastPos, lastPos += 11)) {
			return false; //file size is not octal//
		}
		if (data[lastPos] == 0) { //last modification time has zero length//
			return false;
		}
		++lastPos;
		if (!isOctalField(data, lastPos, lastPos += 11)) {
			return false;
		}
		if (data[lastPos] == 0) { //check sum has zero length//
			return false;
		}
		++lastPos;
		if (!isOctalField(data, lastPos, lastPos += 7)) {
			return false;
		}
		if (!isOctalField(data, lastPos, ++lastPos)) { //type of file is not octal//
			return false;
		}
		// Link name (100 bytes), then magic (6 bytes) and version (2 bytes), then user and group
		// names (32 bytes each). Each must hold no byte other than NUL after its first NUL.
		if (!isNullField(data, lastPos, lastPos += 100)) {
			return false;
		}
		if (!isNullField(data, lastPos, lastPos += 6)) {
			return false;
		}
		if (!isNullField(data, lastPos, lastPos += 2)) {
			return false;
		}
		if (!isNullField(data, lastPos, lastPos += 32)) {
			return false;
		}
		if (!isNullField(data, lastPos, lastPos += 32)) {
			return false;
		}
		if (!isOctalField(data, lastPos, lastPos += 8)) { //Major Device Records are not octal//
			return false;
		}
		if (!isOctalField(data, lastPos, lastPos += 8)) { //Minor Device Records are not octal//
			return false;
		}
		return true;
	}
	
	/**
	 * Tests data if it is Gzip file and then it tests its contents if it is in Tar format
	 */
	public static boolean testTGZ(byte[] data) {
		boolean gzip = URLGZipModel.testGZip(data);
		if (gzip) {
			// Only the first 512 decompressed bytes are needed for the header test. A single read
			// call may fill fewer, and the rest of the buffer stays zero.
			byte[] gdata = new byte[512];
			try {
				new GZIPInputStream(new ByteArrayInputStream(data)).read(gdata);
			} catch (IOException e) {
				return false;
			}
			return testTar(gdata);
		}
		return false;
	}
	
	//tests if the field holds only digits, optionally followed by NUL or space padding
	private static boolean isOctalField(byte[] data, int from, int to) {
		boolean bNull = false;
		for (int i = from; i < to; i++) {
			// Bytes 0 and 32 are NUL and space, and 48 to 57 are the ASCII digits. "0644\0"
			// passes, "06 4" fails because a digit follows padding, and an empty range passes.
			if (data[i] == 0 || data[i] == 32) {
				if (!bNull) {
					bNull = true;
				}
			} else {
				if (bNull) {
					return false;
				}
				if (data[i] < 48 || data[i] > 57) {
					return false;
				}
			}
		}
		return true;
	}
	
	//tests if the field has no non-NUL byte after its first NUL
	private static boolean isNullField(byte[] data, int from, int to) {
		boolean bNull = false;
		for (int i = from; i < to; i++) {
			if (data[i] == 0) {
				if (!bNull) {
					bNull = true;
				}
			} else {
				if (bNull) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sort key for grouping entries. depth counts the slashes after the first character, plus one
	 * for file keys, so a directory's files sort after the directory itself.
	 */
	private static final class TarItem implements Comparable<TarItem> {
		private String path;
		private String parentPath;
		private int depth;
		private boolean directory;
		
		public TarItem(String dir, boolean isDir) {
			path = dir;
			directory = isDir;
			depth = isDir ? 0 : 1;
			initPaths();
		}
		
		private void initPaths() {
			int inx = 0;
			int lastInx = -1; 
			while((inx = path.indexOf("/", inx + 1)) != -1) {
				++depth;
				lastInx = inx;
			}
			if (directory) {
				// The directory key "a/b" has parent "a". A file key's parent is its own path,
				// which is the directory holding the files.
				parentPath = lastInx == -1 ? "" : path.substring(0, lastInx) ;
			} else {
				parentPath = path;
			}
		}

		@Override
		public int compareTo(TarItem o) {
			if (depth == o.depth) {
				return path.compareTo(o.path);
			}
			return depth < o.depth ? -1 : 1; 
		}
	}

	
	@Override
	public String getResourceString() {
		if (currentItem.getURLSource() == null){
			return archiveLocation;
		}
		return archiveLocation + currentItem.getURLSource().getName();
	}
	
	@Override
	public boolean mkDir(String directory) {
		return true;
	}
	
	private URLResource createParentResource(ArchiveTreeItem<TarEntry> treeWrapper) {
		// At the top of the tree the parent URL wraps the parent location, e.g. the type id plus
		// ":(file:/x.tar)". Below the top, archiveLocation is wrapped instead.
		String parentPath= treeWrapper.getParentTreeWrapper() == null ? parentLocation : null;
		parentPath = parentPath == null ? archiveLocation : parentPath;
		if(parentPath == null){
			parentPath = treeWrapper.getParentTreeWrapper().getURLSource().getName();
		}
		parentPath = getArchiveType() + ":(" + parentPath + ")";
		URLResource resource = new URLResource(treeWrapper, parentPath, false);
		resource.setUnknownResource(false); // prevents from choosing item with
											// .. prefix
		resource.setName("..");
		return resource;
	}
	@Override
	public boolean createFile() {
		return false;
	}
	@Override
	public boolean createFileSupported() {
		return false;
	}
	@Override
	public URLResource getParent() {
		return createParentResource(currentItem);
	}
	
	
	@Override
	public void validateConnection() throws Exception {
	}
	
	private final String getArchiveType() {
		return tgz ? ArchiveType.TGZ.getId() : ArchiveType.TAR.getId();
	}

}
