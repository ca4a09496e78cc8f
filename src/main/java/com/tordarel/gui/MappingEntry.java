/*
 * Holds an error image and a processing image through plain getters and setters; no image is
 * created or disposed here.
 */
package com.tordarel.gui;

import org.eclipse.swt.graphics.Image;

public class MappingEntry {
	private Image errorImage;
	private Image processingImage;
	
	public Image getErrorImage() {
		return errorImage;
	}

	public void setErrorImage(Image errorImage) {
		this.errorImage = errorImage;
	}

	public Image getProcessingImage() {
		return processingImage;
	}

	public void setProcessingImage(Image processingImage) {
		this.processingImage = processingImage;
	}
}
