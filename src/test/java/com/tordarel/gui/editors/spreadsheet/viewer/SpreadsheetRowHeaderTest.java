package com.tordarel.gui.editors.spreadsheet.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpreadsheetRowHeaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Shell shell = new Shell();

	@After
	public void dispose() {
		shell.dispose();
	}

	/** A click on the row header of the sheet's third row selects that row, in the grid and in the viewer. */
	@Test
	public void rowHeaderClickSelectsTheRow() throws Exception {
		SpreadsheetViewer viewer = open();
		Grid grid = viewer.getGrid();
		assertEquals("Bob", viewer.getCellValue(new Point(1, 2)));
		assertTrue(grid.getRowHeaderWidth() > 0);
		clickRowHeader(grid, 2);
		assertEquals("{2}", viewer.getSelectedRows().toString());
		assertEquals(grid.getColumnCount(), grid.getCellSelection().length);
		assertEquals(2, grid.getCellSelection()[0].y);
	}

	/** A click on the grid's top-left corner, which the table's header gives as its column's selection, selects the whole sheet. */
	@Test
	public void cornerClickSelectsTheSheet() throws Exception {
		SpreadsheetViewer viewer = open();
		Grid grid = viewer.getGrid();
		grid.getColumns()[grid.getColumnOrder()[0]].notifyListeners(SWT.Selection, new Event());
		assertEquals(grid.getItemCount() * grid.getColumnCount(), grid.getCellSelection().length);
		assertEquals(grid.getItemCount(), viewer.getSelectedRows().cardinality());
	}

	/** A drag on the headers from column C to D and back past C to A drops D, keeps the anchor C and adds A and B. */
	@Test
	public void columnHeaderDragBackPastTheAnchorSelectsTheColumnsUpToIt() throws Exception {
		SpreadsheetViewer viewer = open();
		Grid grid = viewer.getGrid();
		grid.notifyListeners(SWT.MouseDown, header(grid, 2, 0));
		grid.notifyListeners(SWT.MouseMove, header(grid, 3, SWT.BUTTON1));
		grid.notifyListeners(SWT.MouseMove, header(grid, 0, SWT.BUTTON1));
		assertEquals("{0, 1, 2}", viewer.getSelectedColumns().toString());
		assertEquals(3 * viewer.getRowCount(), grid.getCellSelection().length);
	}

	/** A mouse event on the header of the given column. */
	private static Event header(Grid grid, int column, int stateMask) {
		Rectangle cell = grid.getItem(0).getBounds(column);
		Event event = new Event();
		event.button = 1;
		event.stateMask = stateMask;
		event.x = cell.x + cell.width / 2;
		event.y = -1;
		return event;
	}

	/** The viewer of the sheet "Orders", shown with its rows laid out. */
	private SpreadsheetViewer open() throws Exception {
		SpreadsheetViewer viewer = TabSpreadsheetViewerTest.open(shell, folder.getRoot(), "Orders").getSpreadsheetViewer();
		shell.setLayout(new FillLayout());
		shell.setSize(600, 400);
		shell.open();
		for (int i = 0; i < 50; i++) shell.getDisplay().readAndDispatch(); // lays the rows out
		return viewer;
	}

	/** Clicks the row header of the given row. */
	public static void clickRowHeader(Grid grid, int rowIndex) {
		Rectangle row = grid.getItem(rowIndex).getBounds(0);
		Event click = new Event();
		click.button = 1;
		click.x = grid.getRowHeaderWidth() / 2;
		click.y = row.y + row.height / 2;
		grid.notifyListeners(SWT.MouseDown, click);
		grid.notifyListeners(SWT.MouseUp, click);
	}
}
