/*
 * CellPosition takes a zero-based row and column and gives the one-based row number followed by
 * the column letters.
 */
package com.tordarel.gui.editors.spreadsheet.viewer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CellPositionTest {

	@Test
	public void referencesAreInExcelNotation() {
		assertArrayEquals(new String[] { "1", "A" }, new CellPosition(0, 0).getReferences());
		assertArrayEquals(new String[] { "10", "Z" }, new CellPosition(9, 25).getReferences());
		// Column 27 lies past Z (25): 26 is AA, so 27 is AB.
		assertArrayEquals(new String[] { "3", "AB" }, new CellPosition(2, 27).getReferences());
	}
}
