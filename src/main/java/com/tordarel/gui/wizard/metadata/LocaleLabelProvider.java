/*
 * Turns list elements into labels: any String stands for the system default entry, and a Locale
 * shows its language, or language.country when a country is set, e.g. de.AT. Any other element
 * type raises a RuntimeException.
 */
package com.tordarel.gui.wizard.metadata;

import com.tordarel.commons.utils.StringUtils;

import java.util.Locale;

import org.eclipse.jface.viewers.LabelProvider;

public class LocaleLabelProvider extends LabelProvider {
	static final String SYSTEM_DEFAULT_LABEL = "[system default]";
	
	@Override
	public String getText(Object element) {
		if (element instanceof String) {
			return SYSTEM_DEFAULT_LABEL.toString();
		}
		if (element instanceof Locale) {
			Locale loc = (Locale) element;
			if (StringUtils.isEmpty(loc.getCountry())) {
				return loc.getLanguage();
			}
	        return loc.getLanguage() + "." + loc.getCountry();
		}
		throw new RuntimeException("LocaleLabelProvider: expected Locale object but got " + element.getClass().getName());
	}
}
