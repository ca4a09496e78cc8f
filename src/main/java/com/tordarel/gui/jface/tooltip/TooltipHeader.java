/*
 * Immutable holder of a tooltip header's title, description and image. Title and description go
 * through StringUtils.toNotNullString. isEmpty is true only when the title and description are
 * empty and there is no image.
 */
package com.tordarel.gui.jface.tooltip;

import com.tordarel.commons.utils.StringUtils;

import org.eclipse.swt.graphics.Image;

public class TooltipHeader {

	private final String title;
	private final String description;
	private final Image image;
	
	TooltipHeader(String text, String description, Image image) {
		this.title = StringUtils.toNotNullString(text);
		this.description = StringUtils.toNotNullString(description);
		this.image = image;
	}
	
	public boolean isEmpty() {
		return StringUtils.isEmpty(title) && StringUtils.isEmpty(description) && image == null;
	}
	
	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Image getImage() {
		return image;
	}
	
}
