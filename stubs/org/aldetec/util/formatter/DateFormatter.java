// Stand-in for the engine's DateFormatter: formats and parses dates of a date field.
package org.aldetec.util.formatter;

import java.text.ParseException;
import java.util.Date;

public interface DateFormatter {

	String format(Date date);

	Date parseDate(String value) throws ParseException;
}
