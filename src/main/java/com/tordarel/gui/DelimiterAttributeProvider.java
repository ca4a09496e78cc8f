/*
 * Turns a field metadata object into its inherited delimiter as text. Any other object, or a field
 * with no inherited delimiter, gives null.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

public class DelimiterAttributeProvider implements ValueTransformer {
	public Object transform(Object attributeHolder) {
		if (attributeHolder instanceof FieldMetadata) {
			ExString delimiter = ((FieldMetadata)attributeHolder).getInheritedDelimiter(); 
			if (delimiter != null) {
				return delimiter.toString();
			}
		}
		return null;
	}
}
