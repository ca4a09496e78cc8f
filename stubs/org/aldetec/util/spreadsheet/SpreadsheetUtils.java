// Stand-in for the engine's SpreadsheetUtils: A1 cell and column references, through POI.
package org.aldetec.util.spreadsheet;

import java.awt.Point;

import org.apache.poi.ss.formula.SheetNameFormatter;
import org.apache.poi.ss.util.CellReference;

public class SpreadsheetUtils {

	/** "B3" to (x = column 1, y = row 2); IllegalArgumentException for anything else. */
	public static Point getCellCoordinates(String reference) {
		if (reference == null || !reference.trim().matches("\\$?[A-Za-z]{1,3}\\$?\\d+")) throw new IllegalArgumentException("Invalid cell reference: " + reference);
		CellReference ref = new CellReference(reference.trim().toUpperCase());
		return new Point(ref.getCol(), ref.getRow());
	}

	public static String getCellReference(int column, int row) {
		return getColumnReference(column) + (row + 1);
	}

	/** Column index 0 to "A", 26 to "AA". */
	public static String getColumnReference(int column) {
		return CellReference.convertNumToColString(column);
	}

	/** The column index of a reference such as "C" or "C12". */
	public static int getColumnIndex(String reference) {
		return CellReference.convertColStringToIndex(reference.replaceAll("[\\d$]", ""));
	}

	public static String quoteSheetNameIfNeeded(String sheetName) {
		return sheetName == null ? null : SheetNameFormatter.format(sheetName);
	}
}
