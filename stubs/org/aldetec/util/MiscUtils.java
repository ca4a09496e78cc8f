// Stand-in for the engine's MiscUtils: the java.text format of a field from its type, locale and format string.
package org.aldetec.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.aldetec.metadata.DataFieldMetadata;

public class MiscUtils {

	/** A date format for date fields, a decimal format for number fields with a format string, otherwise null. */
	public static Format createFormatter(char fieldType, String locale, String format) {
		Locale l = locale == null || locale.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
		switch (fieldType) {
		case DataFieldMetadata.DATE_FIELD:
		case DataFieldMetadata.DATETIME_FIELD:
			return format == null || format.isEmpty() ? null : new SimpleDateFormat(format.replaceFirst("^(java|joda):", ""), l);
		case DataFieldMetadata.NUMERIC_FIELD:
		case DataFieldMetadata.INTEGER_FIELD:
		case DataFieldMetadata.LONG_FIELD:
		case DataFieldMetadata.DECIMAL_FIELD:
			return format == null || format.isEmpty() ? null : new DecimalFormat(format, DecimalFormatSymbols.getInstance(l));
		default:
			return null;
		}
	}
}
