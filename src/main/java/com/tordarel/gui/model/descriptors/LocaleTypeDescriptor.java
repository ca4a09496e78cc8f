/*
 * Offers every available JVM locale as a choice in an enumerated property, preceded by a
 * system-default entry. A static initializer builds the locale list once: duplicates are dropped
 * and the list is sorted. Each instance then adds the shared list to its records, labelling each
 * locale through a LocaleLabelProvider.
 */
package com.tordarel.gui.model.descriptors;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.wizard.metadata.LocaleLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.viewers.LabelProvider;

public class LocaleTypeDescriptor extends EnumTypeDescriptor {

	private static Locale availableLocales[] = Locale.getAvailableLocales();

	/**
	 * Locales are keyed by language plus "." plus country. For example, two locales with language
	 * sr and country RS but different variants collapse into one, and only the first one met is
	 * kept.
	 */
	private static Locale[] uniqueLocales(Locale[] locales) {
		List<Locale> lLocale = new ArrayList<Locale>();
		Set<String> hs = new HashSet<String>();
		for (int i = 0; i < availableLocales.length; i++) {
			String sLocale = availableLocales[i].getLanguage() + "." + availableLocales[i].getCountry();
			if (!hs.contains(sLocale)) {
				lLocale.add(availableLocales[i]);
				hs.add(sLocale);
			}
		}
		return lLocale.toArray(new Locale[lLocale.size()]);
	}

	/**
	 * The sort key is the language alone when the country is empty, otherwise language.country.
	 * For example, "en" sorts before "en.GB", which sorts before "es".
	 */
	private static class LocaleWrapper implements Comparable<LocaleWrapper> {
		private Locale locale;
		private String displayName;

		public LocaleWrapper(Locale locale) {
			this.locale = locale;
			if (StringUtils.isEmpty(locale.getCountry())) {
				displayName = locale.getLanguage();
			} else {
				displayName = locale.getLanguage() + "." + locale.getCountry();
			}
		}

		public Locale getLocale() {
			return locale;
		}

		@Override
		public String toString() {
			return displayName;
		}

		public int compareTo(LocaleWrapper paramT) {
			return toString().compareTo(paramT.toString());
		}

	}

	private static void sortLocales(Locale[] availableLocale) {
		LocaleWrapper[] wrapper = new LocaleWrapper[availableLocale.length];
		for (int i = 0; i < availableLocale.length; i++) {
			wrapper[i] = new LocaleWrapper(availableLocale[i]);
		}
		Arrays.sort(wrapper);
		for (int i = 0; i < availableLocale.length; i++) {
			availableLocale[i] = wrapper[i].getLocale();
		}

	}

	private LabelProvider labelProvider = new LocaleLabelProvider();

	static {

		// The static initializer runs after the field initializer above, so availableLocales is
		// already filled here.
		availableLocales = uniqueLocales(availableLocales);
		sortLocales(availableLocales);
	}

	public LocaleTypeDescriptor() {
		this(null);
	}

	public LocaleTypeDescriptor(Properties properties) {
		super(ExString.class, properties);
		// This record is added first, so it always has index 0. Its value is the string "default"
		// rather than a Locale.
		add("default", SYSTEM_LOCALE);
		// labelProvider is an instance field, so it is set before this constructor body runs.
		for (Locale l : availableLocales) {
			add(l, labelProvider.getText(l));
		}
	}

	public static final String SYSTEM_LOCALE = "[system default]";
}
