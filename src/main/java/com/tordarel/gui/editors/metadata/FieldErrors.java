package com.tordarel.gui.editors.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Describes error of a field or its child fields.
 */
public class FieldErrors {
	/** Null if no error, prioritize by order */
	private java.lang.String[] messages;

	/** If attribute not listed here, there is no error */
	private Map<java.lang.String, MessageHolder> attributeErrors;

	/** If child not listed here, there is no error */
	private List<FieldErrors> childErrors = new ArrayList<FieldErrors>();

	public void setMessages(java.lang.String[] fieldErrors) {
		this.messages = fieldErrors;
	}

	public java.lang.String[] getMessages() {
		return messages;
	}
	
	public void setAttributeErrors(Map<java.lang.String, MessageHolder> attributeErrors) {
		this.attributeErrors = attributeErrors;
	}

	public Map<java.lang.String, MessageHolder> getAttributeErrors() {
		return attributeErrors;
	}

	public List<FieldErrors> getChildErrors() {
		return childErrors;
	}
}
