package com.tordarel.gui.editors.metadata.type.attribute.type;

/**
 * Choice of common date formats; the java: and joda: prefixes pick the date engine.
 */
public class DateFormatList extends ChoiceAttributeType {

	private static final String[] items = new String[] { "", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy", "MM/dd/yyyy",
			"HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "joda:yyyy-MM-dd HH:mm:ss", "java:yyyy-MM-dd HH:mm:ss" };

	@Override
	public String[] getItems() {
		// The shared static array is returned; a caller that changes it changes it for every user.
		return items;
	}

}
