/*
 * Lists every locale that DateFormat supports, as strings sorted in natural order.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocaleType extends ChoiceAttributeType {
	
	private static final String[] items;
	
	static {
		Locale[] availableLocales = DateFormat.getAvailableLocales();
		List<String> result = new ArrayList<String>();
		for (Locale locale : availableLocales) {
			String localeString;
			// A locale with no country gives its language alone; otherwise it gives language, a
			// dot, then country, so English with United States becomes "en.US". Only these two
			// parts are used, so locales that differ only in variant give equal strings, and both
			// are kept.
			if (locale.getCountry().equals("")) {
				localeString = locale.getLanguage();
			} else {
				localeString = locale.getLanguage() + "." + locale.getCountry();
			}
			result.add(localeString);
		}
		// With natural string order, "en" sorts before "en.US".
		Collections.sort(result);
		items = result.toArray(new String[result.size()]);
	}
	
	@Override
	public String[] getItems() {
		return items;
	}

}
