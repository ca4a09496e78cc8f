/*
 * Names XmlNamedElement objects by their own name, returns null for any other object, and reports
 * Input as its field name.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.tree.reader.FieldNameProvider;

public class XmlNodeReader implements FieldNameProvider {

	@Override
	public String toCloverFieldName(Object object) {
		if (object instanceof XmlNamedElement) {
			return ((XmlNamedElement)object).getName();
		}
		return null;
	}

	@Override
	public String getFieldName() {
		return "Input";
	}

}
