// Guesses the format of a delimited flat file from a sample of its rows: the field delimiter (the candidate
// found the same number of times on the most rows), the quote character, and per column the longest value
// (as field sizes) and the narrowest type all values fit, with the format of a date column.
package com.tordarel.gui.editors.metadata.flat.heuristic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class DelimitedFormatGuesser {

	private static final String[] DELIMITERS = { ",", ";", "|", "\t", ":" };
	private static final int SAMPLE_SIZE = 65536;
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

	public static void guess(FlatFileMetadataModel model, boolean forceImpliedSettings) throws IOException {
		List<String> lines = readLines(model);
		// The delimiter and quote are guessed only when forced or when no delimiter is set;
		// otherwise the model's own settings are used.
		if (forceImpliedSettings || model.getDelimiter() == null) {
			model.setDelimiter(guessDelimiter(lines));
			Character quote = guessQuote(lines);
			model.setQuotedStrings(quote != null);
			model.setQuoteChar(quote);
		}
		List<String[]> rows = new ArrayList<String[]>();
		Character quote = model.isQuotedStrings() ? model.getQuoteChar() : null;
		for (String line : lines) {
			rows.add(split(line, model.getDelimiter(), quote));
		}
		setColumns(model, rows);
	}

	/** The sample rows of the file after the rows to skip; the last, possibly cut, row is dropped when the sample is full. */
	static List<String> readLines(FlatFileMetadataModel model) throws IOException {
		// Only the first SAMPLE_SIZE characters are read.
		char[] buf = new char[SAMPLE_SIZE];
		int len = model.readSource(buf);
		// Splits on "\n" or "\r\n"; a lone "\r" stays inside its line.
		List<String> lines = new ArrayList<String>(Arrays.asList(new String(buf, 0, len).split("\r?\n")));
		// A full buffer may end inside a row, so the last row is dropped unless it is the only
		// one.
		if (len == buf.length && lines.size() > 1) {
			lines.remove(lines.size() - 1);
		}
		// Empty rows are removed before skipping, so the skip count counts non-empty rows; a skip
		// beyond the end gives an empty list.
		lines.removeIf(String::isEmpty);
		return lines.subList(Math.min(model.getSkipSourceRows(), lines.size()), lines.size());
	}

	private static String guessDelimiter(List<String> lines) {
		String best = DELIMITERS[0];
		int bestScore = 0;
		for (String delimiter : DELIMITERS) {
			// The -1 limit keeps trailing empty values, so "a,b," counts two commas; the first row
			// sets the count every row must match.
			int first = lines.isEmpty() ? 0 : lines.get(0).split(Pattern.quote(delimiter), -1).length - 1;
			int score = 0;
			for (String line : lines) {
				// A delimiter missing from the first row scores 0 and can never win. Example: rows
				// "a;b,c" and "d;e" score 1 for "," and 2 for ";", so ";" wins.
				if (first > 0 && line.split(Pattern.quote(delimiter), -1).length - 1 == first) {
					score++;
				}
			}
			// Strictly greater, so a tie goes to the earlier delimiter in DELIMITERS; with no
			// score at all the result is ",".
			if (score > bestScore) {
				best = delimiter;
				bestScore = score;
			}
		}
		return best;
	}

	private static Character guessQuote(List<String> lines) {
		for (String line : lines) {
			for (char quote : new char[] { '"', '\'' }) {
				// A character found at least twice on one row; per row '"' is tried before '\'',
				// and the first row with either decides.
				if (line.indexOf(quote) != line.lastIndexOf(quote)) {
					return quote;
				}
			}
		}
		return null;
	}

	private static String[] split(String line, String delimiter, Character quote) {
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Quote characters are dropped from the values and a doubled quote toggles twice, so
			// "a""b" gives ab.
			if (quote != null && c == quote) {
				quoted = !quoted;
			} else if (!quoted && line.startsWith(delimiter, i)) {
				values.add(value.toString());
				value.setLength(0);
				// Skips the rest of a delimiter longer than one character.
				i += delimiter.length() - 1;
			} else {
				value.append(c);
			}
		}
		// The last value is always added, so n delimiters give n + 1 values and an empty row gives
		// one empty value.
		values.add(value.toString());
		return values.toArray(new String[0]);
	}

	/** Sets the field sizes (longest value), proposed types and date formats of the columns of the first row. */
	static void setColumns(FlatFileMetadataModel model, List<String[]> rows) throws IOException {
		if (rows.isEmpty()) {
			throw new IOException("No data to guess the format from");
		}
		// The column count comes from the first row; later rows' extra values are ignored and
		// their missing columns skipped.
		int count = rows.get(0).length;
		Integer[] sizes = new Integer[count];
		String[] types = new String[count];
		String[] formats = new String[count];
		for (int i = 0; i < count; i++) {
			sizes[i] = 0;
			for (String[] row : rows) {
				if (i < row.length) {
					sizes[i] = Math.max(sizes[i], row[i].length());
					// Sizes use the untrimmed length, types the trimmed value.
					types[i] = widen(types[i], typeOf(row[i].trim()));
				}
			}
			// A column whose values are all empty becomes string.
			if (types[i] == null) {
				types[i] = "string";
			} else if (types[i].startsWith("date:")) {
				formats[i] = types[i].substring("date:".length());
				types[i] = "date";
			}
		}
		model.setFieldCounts(sizes);
		model.setProposedTypes(types);
		model.setProposedFormats(formats);
	}

	private static String typeOf(String value) {
		// Null leaves the column's type unchanged in widen.
		if (value.isEmpty()) {
			return null;
		}
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return "boolean";
		}
		if (DATE.matcher(value).matches()) {
			// the pattern is of fixed width, so the value's length picks its format; dates of other formats widen to string
			return "date:" + "yyyy-MM-dd HH:mm:ss".substring(0, value.length());
		}
		try {
			long l = Long.parseLong(value);
			// A value outside the int range, e.g. 3000000000, is long.
			return l == (int) l ? "integer" : "long";
		} catch (NumberFormatException e) {
		}
		try {
			// Any text Double.parseDouble accepts counts, including "1e5" and "NaN".
			Double.parseDouble(value);
			return "number";
		} catch (NumberFormatException e) {
			return "string";
		}
	}

	/** The narrowest type both values fit: integer, long and number widen to each other, anything else mixed is string. */
	private static String widen(String type, String other) {
		if (type == null || other == null || type.equals(other)) {
			// Null means no type yet, so the other side wins; two equal types stay as they are.
			return type == null ? other : type;
		}
		List<String> numeric = Arrays.asList("integer", "long", "number");
		if (numeric.contains(type) && numeric.contains(other)) {
			// The wider of integer, long and number wins, e.g. integer with number gives number;
			// boolean with integer gives string.
			return numeric.get(Math.max(numeric.indexOf(type), numeric.indexOf(other)));
		}
		return "string";
	}
}
