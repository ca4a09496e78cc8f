package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label of a property value in the property sheet: the value's text; an unset value shows the
 * property's default value, or null when there is none.
 */
public class PropertyLabelProvider extends LabelProvider {

	private final PropertyDescriptor propertyDescriptor;

	public PropertyLabelProvider() {
		this(null, null);
	}

	/**
	 * The model element is not kept; only the descriptor is used.
	 */
	public PropertyLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
		this.propertyDescriptor = propertyDescriptor;
	}

	@Override
	public String getText(Object element) {
		// Without a descriptor (the no-argument constructor) an unset value stays null.
		if (element == null && propertyDescriptor != null) {
			element = propertyDescriptor.getDefaultValue();
		}
		return element == null ? null : element.toString();
	}

}
