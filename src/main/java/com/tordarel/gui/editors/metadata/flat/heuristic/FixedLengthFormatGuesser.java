// Guesses the fields of a fixed length flat file from a sample of its rows: a field starts where a column
// that is blank on every row is followed by one that is not; types are guessed from the cut values.
package com.tordarel.gui.editors.metadata.flat.heuristic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FixedLengthFormatGuesser {

	public static void guessFieldSizes(FlatFileMetadataModel model) throws IOException {
		List<String> lines = DelimitedFormatGuesser.readLines(model);
		int length = 0;
		for (String line : lines) {
			length = Math.max(length, line.length());
		}
		List<Integer> sizes = new ArrayList<Integer>();
		int start = 0;
		// Starts at 1 because a field break needs a column before it; a column past the end of a
		// row counts as blank on that row.
		for (int i = 1; i < length; i++) {
			// Example: rows "ab  cd" and "x   yz" have blank columns 2 and 3 and non-blank column
			// 4, giving sizes 4 and 2.
			if (isBlank(lines, i - 1) && !isBlank(lines, i)) {
				sizes.add(i - start);
				start = i;
			}
		}
		// The last field runs to the end of the longest row; with no rows the only size is 0.
		sizes.add(length - start);
		model.setFieldCounts(sizes.toArray(new Integer[0]));
		guessTypes(model);
	}

	public static void guessTypes(FlatFileMetadataModel model) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : DelimitedFormatGuesser.readLines(model)) {
			Integer[] sizes = model.getFieldCounts();
			String[] values = new String[sizes.length];
			for (int i = 0, start = 0; i < sizes.length; start += sizes[i++]) {
				// Values are cut at the row's end, so a short row gives short or empty values.
				values[i] = line.substring(Math.min(start, line.length()), Math.min(start + sizes[i], line.length()));
			}
			rows.add(values);
		}
		// setColumns overwrites the field counts with the longest values, so the cut sizes are
		// saved here and restored after it.
		Integer[] sizes = model.getFieldCounts();
		DelimitedFormatGuesser.setColumns(model, rows);
		model.setFieldCounts(sizes);
	}

	private static boolean isBlank(List<String> lines, int column) {
		for (String line : lines) {
			// Only spaces count as blank; a tab makes the column non-blank.
			if (column < line.length() && line.charAt(column) != ' ') {
				return false;
			}
		}
		return true;
	}
}
