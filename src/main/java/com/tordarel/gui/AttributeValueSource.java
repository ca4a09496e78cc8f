/*
 * Reads the value of one referenced attribute from the object passed to transform, looking it up
 * by that attribute's name on ElementBase holders.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.ElementBase;

/**
 * Provides the value of a referenced attribute taken from the attribute holder.
 */
public class AttributeValueSource implements ValueTransformer {
	private MetadataAttribute referencedAttribute;

	public AttributeValueSource(MetadataAttribute referencedAttribute) {
		this.referencedAttribute = referencedAttribute;
	}

	public Object transform(Object attributeHolder) {
		// Any holder that is not an ElementBase, null included, yields null instead of a lookup.
		if (attributeHolder instanceof ElementBase)
			return ((ElementBase) attributeHolder).getPropertyValue(referencedAttribute.getName());
		else
			return null;
	}
}
