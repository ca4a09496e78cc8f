// Stand-in for the engine's DateFormatterFactory: a date formatter for a pattern, optionally prefixed "java:" or "joda:" (both read as
// SimpleDateFormat patterns); an invalid pattern throws IllegalArgumentException.
package org.aldetec.util.formatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatterFactory {

	public static DateFormatter getFormatter(String pattern, Locale locale) {
		SimpleDateFormat f = new SimpleDateFormat(pattern.replaceFirst("^(java|joda):", ""), locale != null ? locale : Locale.getDefault());
		f.setLenient(false);
		return new DateFormatter() {
			public String format(Date date) {
				return f.format(date);
			}

			public Date parseDate(String value) throws ParseException {
				return f.parse(value);
			}
		};
	}
}
