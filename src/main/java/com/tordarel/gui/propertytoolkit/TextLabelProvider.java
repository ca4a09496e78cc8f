package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

/**
 * Label of a multi-line text value: its first line, followed by "..." when more lines follow.
 */
public class TextLabelProvider extends PropertyLabelProvider {

	public TextLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
		super(modelElement, propertyDescriptor);
	}

	@Override
	public String getText(Object element) {
		String text = super.getText(element);
		if (text == null) {
			return null;
		}
		text = text.trim();
		int end = text.indexOf('\n');
		// E.g. "  a\r\nb" gives "a ..."; trimming first keeps a leading or trailing line break
		// from adding " ...".
		return end < 0 ? text : text.substring(0, end).replace("\r", "") + " ...";
	}

}
