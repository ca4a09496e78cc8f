// Stand-in for the engine's NumericFormat: a decimal number format that parses the whole text to a BigDecimal.
package org.aldetec.data.primitive;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

public class NumericFormat {

	private final DecimalFormat format;

	public NumericFormat() {
		this(Locale.getDefault());
	}

	public NumericFormat(Locale locale) {
		format = (DecimalFormat) DecimalFormat.getInstance(locale);
		format.setParseBigDecimal(true);
	}

	public NumericFormat(String pattern) {
		this(pattern, new DecimalFormatSymbols());
	}

	public NumericFormat(String pattern, DecimalFormatSymbols symbols) {
		format = new DecimalFormat(pattern, symbols);
		format.setParseBigDecimal(true);
	}

	/** @throws ParseException unless the whole text is a number */
	public BigDecimal parse(CharSequence text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		String s = text.toString();
		Number n = format.parse(s, pos);
		if (n == null || pos.getIndex() < s.length()) throw new ParseException("Unparseable number: \"" + s + "\"", pos.getIndex());
		return (BigDecimal) n;
	}

	public String format(Object number) {
		return format.format(number);
	}

	/** The locale named by an engine locale string ("en", "en.US", "en_US"); the default locale for null. */
	public static Locale toLocale(String localeStr) {
		if (localeStr == null || localeStr.isEmpty()) return Locale.getDefault();
		String[] p = localeStr.split("[._]");
		return p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
	}
}
