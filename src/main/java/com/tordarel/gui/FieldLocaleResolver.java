package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;

import org.aldetec.data.Defaults;

/**
 * 
 * Implementation of {@link ValueTransformer} which resolves
 * locale of field's metadata.
 * @see FieldMetadata
 * if field's metadata has not defined locale, the default locale from {@link Defaults} is used
 * 
 */
public class FieldLocaleResolver implements ValueTransformer {

	@Override
	public Object transform(Object attributeHolder) {
		String defaultLocale = Defaults.DEFAULT_LOCALE;
		// Non-field holders and fields without a locale fall back to Defaults.
		if (attributeHolder instanceof FieldMetadata) {
			Object metadataLocale = ((FieldMetadata) attributeHolder)
					.getParentMetadata().getPropertyValue(
							GraphMetadata.LOCALE_PROPERTY);
			if (metadataLocale != null && metadataLocale.toString() != null) {
				defaultLocale = metadataLocale.toString();
			}
		}
		return defaultLocale;
	}
}
