/*
 * Offers a blank entry followed by five fixed boolean format suggestions, shared by every caller.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

public class BooleanFormatType extends ChoiceAttributeType {

	private static final String[] items = new String[]{"","/Yes/No/","/si/ne/","/ja/nein/","/Y|y/N|n/","/.*ERROR.*/.*/ERROR/NOERROR/"};
	
	@Override
	protected String[] getItems() {
		return items;
	}

}
