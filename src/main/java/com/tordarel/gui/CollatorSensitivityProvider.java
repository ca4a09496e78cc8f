/*
 * Derives a collator sensitivity name for a field's metadata. If the field's parent has a collator
 * sensitivity property, that value wins outright. Otherwise the strength of the JDK Collator for
 * the field's locale is matched against CollatorSensitivityType values. The locale comes from the
 * field, then its parent, then Defaults.DEFAULT_LOCALE.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.model.FieldMetadata;

import java.text.Collator;
import java.util.Locale;

import org.aldetec.data.Defaults;
import org.aldetec.enums.CollatorSensitivityType;

public class CollatorSensitivityProvider implements ValueTransformer {

	@Override
	public Object transform(Object attributeHolder) {
		String locale = Defaults.DEFAULT_LOCALE;

		// Any holder that is not a FieldMetadata has no sensitivity, and null is returned.
		if (!(attributeHolder instanceof FieldMetadata)) {
			return null;
		}
		// The parent's explicit sensitivity overrides any locale lookup for the child.
		if (((FieldMetadata) attributeHolder).getParentField() != null) {
			Object parentSensitivity = ((FieldMetadata) attributeHolder).getParentField().getPropertyValue(AttributeConstants.COLLATOR_SENSITIVITY.getName());
			if (parentSensitivity != null) {
				return parentSensitivity.toString();
			}
		}
		// The locale string is read from the LOCALE property, falling back to the parent's
		// value, and then to Defaults.DEFAULT_LOCALE.
		Object metadataLocale = ((FieldMetadata) attributeHolder).getPropertyValue(AttributeConstants.LOCALE.getName());
		if ((metadataLocale == null || metadataLocale.toString() == null) && ((FieldMetadata) attributeHolder).getParentField() != null) {
			metadataLocale = ((FieldMetadata) attributeHolder).getParentField().getPropertyValue(AttributeConstants.LOCALE.getName());
		}

		if (metadataLocale != null) {
			locale = metadataLocale.toString();
		}

		// The whole locale string is passed as the language argument of the Locale constructor.
		Locale collatorLocale = new Locale(locale);

		// Uses the strength the default Collator for that locale starts with, not a value stored
		// on the field.
		int sensitivityIndex = Collator.getInstance(collatorLocale).getStrength();

		for (CollatorSensitivityType sensitivity : CollatorSensitivityType.values()) {
			if (sensitivity.getCollatorSensitivityValue() == sensitivityIndex) {
				return sensitivity.getCollatorSensitivityName();
			}
		}

		// Null when no CollatorSensitivityType has a value equal to that strength.
		return null;
	}


}
