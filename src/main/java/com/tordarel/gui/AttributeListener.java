/*
 * Callback interface through which attribute editing reports single or bulk attribute changes,
 * value edits, removals and a cleared selection.
 */
package com.tordarel.gui;

import com.tordarel.gui.Attributes.Attribute2;

import java.util.Collection;

public interface AttributeListener {

	void attributeChanged(Attribute2 attribute);

	void selectionCleared();

	void attributeValueChanged(Attribute2 attribute, String value);
	
	void attributesChanged(Collection<Attribute2> attributes);
	
	void attributesRemoved(Collection<Attribute2> attribute);
}
