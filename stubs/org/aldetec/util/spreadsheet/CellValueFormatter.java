// Stand-in for the engine's CellValueFormatter: formats a numeric cell value by its Excel data format, through POI.
package org.aldetec.util.spreadsheet;

import java.util.Locale;

import org.apache.poi.ss.usermodel.DataFormatter;

public class CellValueFormatter {

	public String formatRawCellContents(double value, int formatIndex, String formatString, Locale locale) {
		return (locale == null ? new DataFormatter() : new DataFormatter(locale)).formatRawCellContents(value, formatIndex, formatString);
	}
}
