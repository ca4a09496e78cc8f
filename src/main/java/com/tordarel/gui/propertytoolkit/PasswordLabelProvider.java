package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

/**
 * Label of a password value: a fixed mask, so neither the password nor its length is shown.
 */
public class PasswordLabelProvider extends PropertyLabelProvider {

	public PasswordLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
		super(modelElement, propertyDescriptor);
	}

	@Override
	public String getText(Object element) {
		String text = super.getText(element);
		// Null and empty stay as they are, so an unset password shows as unset rather than masked.
		return text == null || text.isEmpty() ? text : "********";
	}

}
