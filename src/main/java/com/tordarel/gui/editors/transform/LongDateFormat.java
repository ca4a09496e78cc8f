package com.tordarel.gui.editors.transform;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

/**
 * The long date format is used to transform a date into number and vice versa.
 */
class LongDateFormat extends DateFormat {

	private static final long serialVersionUID = 1L;

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition field) {
		// Returns a new buffer and ignores toAppendTo, so nothing is appended to what the caller
		// passed.
		return new StringBuffer(Long.toString(date.getTime()));
	}

	public Date parse(String source, ParsePosition pos) {
		long l;
		try {
			l = Long.parseLong(source);
		} 
		catch (NumberFormatException e) {
			// Input that is not a number parses as 0, the epoch, instead of failing.
			l = 0;
		}
		Date date =  new Date(l);
		// Always sets the index to 1 so callers see the parse as successful, whatever the input
		// length.
		pos.setIndex(1);
		return date;
	}

}
