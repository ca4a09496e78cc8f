package com.tordarel.gui.propertytoolkit;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Chooser whose items are values of a property type that is no enumeration (names that can also be typed): the
 * items show as their text, not through an enumeration's display values.
 */
public abstract class TextChoiceToolkit extends UIEnumPropertyToolkit {

	@Override
	public ILabelProvider getLabelProvider() {
		// Created once and reused; it has no model element, so only the descriptor's default
		// applies.
		if (labelProvider == null) {
			labelProvider = new PropertyLabelProvider(null, getPropertyDescriptor());
		}
		return labelProvider;
	}
}
