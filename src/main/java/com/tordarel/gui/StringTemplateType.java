/*
 * Choice attribute type whose offered items are exactly the template strings passed at
 * construction.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.type.ChoiceAttributeType;

public class StringTemplateType extends ChoiceAttributeType {
	
	private String[] templates;
	
	public StringTemplateType(String[] templates) {
		this.templates = templates;
	}
	
	@Override
	protected String[] getItems() {
		return templates;
	}
}
