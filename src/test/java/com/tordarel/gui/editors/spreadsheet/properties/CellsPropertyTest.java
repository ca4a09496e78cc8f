/*
 * Opens the "Orders" sheet in a shell, ties a CellsProperty to a cell selector over that viewer,
 * and types a range list into it. The test checks the cells selected in the grid and the
 * normalized text the property gives back. It then checks that malformed texts leave the selection
 * as it was.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer;
import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewerTest;
import com.tordarel.gui.jface.dialogs.SpreadsheetMappingDialog;

public class CellsPropertyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void typedCellRangeSelectsItsCellsInTheGrid() throws Exception {
		Shell shell = new Shell();
		try {
			TabSpreadsheetViewer viewer = TabSpreadsheetViewerTest.open(shell, folder.getRoot(), "Orders");
			Grid grid = viewer.getSpreadsheetViewer().getGrid();
			CellsProperty cells = new CellsProperty(null, new SpreadsheetMappingDialog.CellSelector(viewer));
			// The range is written lower-case with its corners reversed; as zero-based (column,
			// row) points, B1 is (1,0), C2 is (2,1) and D5 is (3,4), giving the five cells
			// expected below.
			cells.setValue("c2:b1,d5");
			Set<Point> expected = new HashSet<Point>(Arrays.asList(new Point(1, 0), new Point(2, 0), new Point(1, 1), new Point(2, 1), new Point(3, 4)));
			assertEquals(expected, new HashSet<Point>(Arrays.asList(grid.getCellSelection())));
			// The value comes back upper-case, with the range's corners in order, B1 before C2.
			assertEquals("B1:C2,D5", cells.getValue());
			// The texts are a range of three parts, a row before its column, and a list whose
			// second item is no cell; none of them may change the selection.
			for (String wrong : new String[] { "A1:B2:C3", "2B", "A1,x" }) {
				cells.setValue(wrong);
				assertEquals(expected, new HashSet<Point>(Arrays.asList(grid.getCellSelection())));
			}
		} finally {
			shell.dispose();
		}
	}
}
