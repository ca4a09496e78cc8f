/*
 * Checked exception for metadata failures that holds a message, a cause or both, and falls back to
 * the cause's message when its own is missing.
 */
package com.tordarel.gui.model;

import org.aldetec.util.string.StringUtils;

/**
 * A MetadataException.
 *
 */
public class MetadataException extends Exception {

	private static final long serialVersionUID = -872074493469169647L;

	public MetadataException() {
		super();
	}

	/**
	 * @param errMess
	 */
	public MetadataException(java.lang.String errMess) {
		super(errMess);
	}

	/**
	 * @param errMess
	 * @param e
	 */
	public MetadataException(java.lang.String errMess, java.lang.Exception e) {
		super(errMess, e);
	}

	/**
	 * @param e
	 */
	public MetadataException(java.lang.Exception e) {
		super(e);
	}

	@Override
	public java.lang.String getMessage() {
		java.lang.String message = super.getMessage();
		// If the own message is null or empty and a cause exists, as with new
		// MetadataException("", e), the cause's message is returned instead.
		if (StringUtils.isEmpty(message) && getCause() != null) {
			return getCause().getMessage();
		}
		return message;
	}
}
