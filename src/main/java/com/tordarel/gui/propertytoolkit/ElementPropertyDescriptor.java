package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.descriptors.PropertyDescriptor;

/**
 * Property sheet descriptor of one property of a model element, edited with the toolkit the
 * ToolkitRegistry picks for it.
 */
public class ElementPropertyDescriptor extends PropertyDescriptorItem {

	/**
	 * Adds nothing to PropertyDescriptorItem; all behaviour comes from the superclass.
	 */
	public ElementPropertyDescriptor(PropertyDescriptor property) {
		super(property);
	}

}
