/*
 * Holds one bookmark entry: a path, an optional description and parameter name, plus a type, an
 * image with its data, and a trace-path flag, which callers set after construction. Ordering,
 * equality and hashing all depend only on the description. Two bookmarks with different paths but
 * the same description therefore count as equal and collapse in hash-based sets.
 */
package com.tordarel.gui.dialog.url.resource.data;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Bookmarks describes path in some resource file (archive, workspace etc.).
 *
 */
public class BookMark implements Comparable<BookMark> {
	
	private String filePath;
	/**
	 * Sole key for compareTo, equals and hashCode.
	 */
	private String description;
	private String parameterName;
	private Image image;
	private ImageData imageData;
    private BookMarkTypeEnum type;
	private boolean isTracePath;
    
	/**
	 * @param filePath
	 */
	public BookMark(String filePath) {
		this(filePath, null);
	}
	
	/**
	 * @param filePath
	 * @param description
	 */
	public BookMark(String filePath, String description) {
		this(filePath, description, null);
	}

	/**
	 * @param filePath
	 * @param description
	 * @param parameterName
	 */
	public BookMark(String filePath, String description, String parameterName) {
		this.filePath = filePath;
		this.description = description;
		this.parameterName = parameterName;
	}
	
	public void setType(BookMarkTypeEnum type) {
		this.type = type;
	}
	
	public BookMarkTypeEnum getType() {
		return type;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public String getDescription() {
		return description;
	}
	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}
	
	public ImageData getImageData() {
		return imageData;
	}
	
	public void setImage(Image image) {
		this.image = image;
	}
	
	public Image getImage() {
		return image;
	}	
	
	/**
	 * Uses the natural String order of the description, so "Archive" sorts before "archive"
	 * because uppercase letters have lower char codes.
	 */
	public int compareTo(BookMark o) {
		return description.compareTo(o.getDescription());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BookMark)) {
			return false;
		}
		// Delegating to compareTo keeps equals consistent with the order used by sorted
		// collections.
		return this.compareTo((BookMark)obj) == 0;
	}
	
	@Override
	public int hashCode() {
		return description.hashCode();
	}

	public void setIsTracePath(boolean isTracePath) {
		this.isTracePath = isTracePath;
	}

	public boolean getIsTracePath() {
		return isTracePath;
	}

	public String getParameterName() {
		return parameterName;
	}

}
