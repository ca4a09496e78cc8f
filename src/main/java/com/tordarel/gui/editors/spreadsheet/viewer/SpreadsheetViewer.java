package com.tordarel.gui.editors.spreadsheet.viewer;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.SpreadsheetViewerAccess;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.ErrorDialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

public class SpreadsheetViewer {

	public static final String PROPERTY_COLUMN = "propertyColumn";
	public static final String PROPERTY_ROW = "propertyRow";
	
	public static final int FOOTER_HEIGHT = 20;
	
	public static final String COLUMN_INDEX_KEY = "columnIndex";
	
	public static final int MAX_COLUMNS = 1000;
	public static final int CACHE_SIZE = 256;
	
	private SpreadsheetGrid grid;
	private GridTableViewer tableViewer;

	private SpreadsheetViewerAccess parser;

	private int sheetIndex = -1;
	
	private boolean endReached;
	private int lastLoadedRow = -1;

	private final static int PLACEHOLDER_ROW_COUNT = 5;
	private boolean virtualRowsEnabled = true;

	private Map<Integer, Row> rowCache = new HashMap<Integer, Row>();
	
	private CellHighlightProvider cellHighlightProvider;
	private CellLocator cellFooterProvider;
	private CellTooltipProvider cellTooltipProvider;
	
	private List<PropertyChangeListener> propertyListeners = new ArrayList<PropertyChangeListener>(0);
	private List<RowListener> rowListeners;
	
	private SelectionHandler selectionHandler;
	
	private boolean errorShown = true;
	
	/**
	 * Interface for obtaining cell highlights.
	 * 
	 */
	public static interface CellHighlightProvider {
		
		/**
		 * Returns highlight for the cell at the specified row and column.
		 * 
		 * @param rowIndex row index of the highlighted cell
		 * @param columnIndex column index of the highlighted cell
		 * @return highlight for the cell
		 */
		CellHighlight getHighlight(int rowIndex, int columnIndex);
	
		/**
		 * This method is called after the class implementing this interface is
		 * no longer used and should clean up any resources.
		 */
		void reset();
		
	}
	
	/**
	 * Cell highlight.
	 * 
	 */
	public static class CellHighlight {
		
		private Color background;
		private Color selectionBackground;

		private boolean framed;

		public CellHighlight() {
		}

		public CellHighlight(Color background, Color selectionBackground, boolean framed) {
			this.background = background;
			this.selectionBackground = selectionBackground;
			this.framed = framed;
		}
		
		public Color getBackground() {
			return background;
		}
		
		public boolean isFramed() {
			return framed;
		}

		public void setBackground(Color background) {
			this.background = background;
		}
		
		public void setFramed(boolean framed) {
			this.framed = framed;
		}
		
		public void setSelectionBackground(Color lightBlue) {
			this.selectionBackground = lightBlue;
		}
		
		public Color getSelectionBackground() {
			return selectionBackground;
		}
		
	}

	/**
	 * Holder of a single data cell.
	 */
	public static class CellEvent {
		
		public final Cell cell;
		
		public CellEvent(Cell cell) {
			this.cell = cell;
		}
		
	}

	public SpreadsheetViewer(Composite parent, int style) {
		init(parent, style);
	}

	private class SpreadsheetGrid extends Grid {

		public SpreadsheetGrid(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		public void refreshHoverState() {
			super.refreshHoverState();			
		}
		
		@Override
		protected void setScrollValuesObsolete() {
			super.setScrollValuesObsolete();
		}
		
		@Override
		public void deselectAll() {
			super.deselectAll();
			
			selectionHandler.getSelectedColumns().clear();
			selectionHandler.getSelectedRows().clear();
		}
		
		
	}
	
	/**
	 * Initialize the spreadsheet grid widget.
	 *  
	 * @param parent parent composite of the grid
	 * @param style style of the grid widget
	 */
	private void init(Composite parent, int style) {
		
		// create the grid
		grid = new SpreadsheetGrid(parent, style);
		tableViewer = new GridTableViewer(grid);
		
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grid.setCellSelectionEnabled(true);
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		
		selectionHandler = new SelectionHandler();
		grid.addMouseListener(selectionHandler);
		grid.addMouseMoveListener(selectionHandler);
		grid.addKeyListener(selectionHandler);
		
		// create column
		addColumn();
		
		// create spare items;
		// original data items are created on demand by loadNextRow(...) method
		for (int i = 0; i < PLACEHOLDER_ROW_COUNT; i++) {
			new GridItem(grid, SWT.NONE);
		}

		grid.getItem(0).setHeight(grid.getItemHeight());
		
		final ColumnExpander columnsCreator = new ColumnExpander();
		
		grid.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				fillVisibleRows();
				
				// update the columns
				columnsCreator.widgetSelected(null);
			}
			
		});
		
		// add listener for issuing load of new rows according the cursor position
		SelectionAdapter lazySheetRowLoader = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				fillVisibleRows();
			}
			
		};
		grid.getVerticalBar().addSelectionListener(lazySheetRowLoader);

		grid.getHorizontalBar().addSelectionListener(columnsCreator);
		
		grid.addSelectionListener(lazySheetRowLoader);
		
		grid.addSelectionListener(columnsCreator);

		grid.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent evt) {
				if (cellHighlightProvider != null) {
					cellHighlightProvider.reset();
				}
				try {
					if (parser != null) {
						parser.refresh();
					}
				} catch (IOException ex) {
					GuiPlugin.logWarning("Failed to close spreadsheet parser", ex);
				}
			}
			
		});
		
		// refresh the hover state after mouse-up
		grid.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				grid.refreshHoverState();
			}
			
		});
				
		// enable cell tooltips
		ColumnViewerToolTipSupport.enableFor(tableViewer);
		
	}
	
	/**
	 * Loads rows from the parser into the grid as long as there is enough vertical
	 * space for it.
	 */
	private void fillVisibleRows() {
		// Each pass appends one item at index getRowCount(), so the loop stops once the next index
		// falls below the visible area or, with virtual rows off, at the end of data.
		while (isItemVisible(getRowCount())) {
			int rowIndex = getRowCount();
			// Real rows come from the parser until it runs dry; after that, empty virtual rows
			// keep the grid filled as long as virtualRowsEnabled is set.
			if (!endReached) {
				loadNextRow(grid);
			} else if (virtualRowsEnabled) {
				Row row = new Row();
				row.setRowIndex(rowIndex);
				createRowItem(grid, row);
				
				firePropertyChange(new PropertyChangeEvent(this, PROPERTY_ROW, null, row));
			} else {
				return;
			}
			
			// pre-select the newly loaded cells of the selected columns
			BitSet selectedColumns = getSelectedColumns();
			for (int i = selectedColumns.nextSetBit(0); i >= 0; i = selectedColumns.nextSetBit(i+1)) {
				grid.selectCell(new Point(i, rowIndex));
			}
		}
	}
	
	private boolean loadNextRow(Grid grid) {
		// A sheetIndex of -1 means no sheet was chosen; together with a null parser it falls to
		// the else branch and counts as an empty sheet.
		if (parser != null && sheetIndex != -1) {
			if (sheetIndex < 0) {
				throw new IllegalStateException("No sheet number specified; use setSheet(int) method first");
			} else if (parser.getLineCount() != sheetIndex) {
				try {
					parser.isLineValid(sheetIndex);
				} catch (IOException e) {
					GuiPlugin.getDefault().getLog().log(
						new Status(IStatus.ERROR, GuiPlugin.getID(),
								"Failed to set spreadsheet number to parser", e));
					throw new RuntimeException("Failed to set spreadsheet number to parser", e);
				}
			}

			// read the row
			Row row;
			try {
				row = parser.getSelectionModel();
			} catch (Exception e) {
				showLoadingError(grid.getShell(), e);
				row = null;
			}
			
			if (row == null) {
				// this is the end of the spreadsheet!
				lastLoadedRow = getRowCount();
				endReached = true;
				// destroy the extra spare rows
				if (!virtualRowsEnabled) {
					for (int i = 0; i < PLACEHOLDER_ROW_COUNT; i++) {
						grid.getItem(grid.getItemCount() - 1).dispose();
					}
				}
				return false; // no rows loaded
			}
			
			// A parser index that does not match the grid position means rows would be misplaced;
			// errorShown limits the dialog to one per viewer.
			if (getRowCount() != row.getRowIndex() && errorShown) {
				errorShown = false;
				MessageDialog.openError(grid.getShell(), "Spreadsheet data loading error", 
					"Parser returned row with index " + row.getRowIndex() + " as the next row, but " +
					getRowCount() + " rows were already loaded.\n" +
					"Preview will probably contain messed up data. \n\n"
					+ "We apologize for the inconvenience. If it would be possible, a bug report about this issue " +
					"with input file attached would be very much appreciated. Thank you."
				);
			}
			
			List<GridColumn> newColumns = null;
			
			// check if there is enough columns present in the grid for the row
			if (grid.getColumnCount() < row.getCellCount()) {
				newColumns = new ArrayList<GridColumn>(row.getCellCount() - grid.getColumnCount());
			}
			while (grid.getColumnCount() < row.getCellCount()) {
				GridColumn col = createColumn();
				newColumns.add(col);
			}
			
			createRowItem(grid, row);
			
			// Cells written through getRow(index, true) before the row was loaded are cached by
			// index; their styles are merged into the loaded row and the cache entry is removed.
			Row cachedRow = rowCache.get(row.getRowIndex());
			if (cachedRow != null) {
				for (int i = 0; i < cachedRow.getCellCount(); i++) {
					Cell cachedCell = cachedRow.getCell(i);
					Cell newCell;
					// A cached row can hold more cells than the parsed row, so blank cells are
					// appended to receive the extra styles.
					if (i < row.getCellCount()) {
						newCell = row.getCell(i);
					} else {
						newCell = new Cell();
						row.addCell(newCell);
					}
					copyCellData(cachedCell, newCell);
				}
				rowCache.remove(row.getRowIndex());
			}
			
			// Listeners are told about new columns before the row event, so they know the columns
			// by the time the row arrives.
			if (newColumns != null) {
				firePropertyChange(new PropertyChangeEvent(this, PROPERTY_COLUMN, null, newColumns));
			}
			
			firePropertyChange(new PropertyChangeEvent(this, PROPERTY_ROW, null, row));
			return true;
			
		} else {
			// no parser or sheet available, we do not have any data to load
			endReached = true;
			// With no data source, lastLoadedRow is 0, which marks an empty sheet.
			lastLoadedRow = 0;
			return false;
		}
	}

	private void showLoadingError(Shell dialogShell, Exception e) {
		String message;
		if (getRowCount() > 0) {
			message = "Parser failed to read next row after loading " + getRowCount() + " rows successfully." + 
					" Rest of the sheet will be displayed empty.";
		} else {
			message = "Parser failed to read first row. The sheet will be displayed empty.";
		}
		GuiPlugin.logErrorMessage(message, e);
		
		ErrorDialogs.showErrorDialog(grid.getShell(), "Spreadsheet data loading error", message, e);
	}
	
	private GridItem createRowItem(Grid grid, Row row) {
		// RowItem inserts at row.getRowIndex(), which is the position just before the placeholder
		// items, so the placeholders stay at the end.
		final GridItem item = new RowItem(grid, SWT.NONE, this, row.getRowIndex());
		int index = 0;

		CellPosition mergeOffset = null;
		for (Cell cell : row) {
			// Null text becomes an empty string and other text is trimmed before it is shown.
			item.setText(index, cell.getText() == null ? "" : cell.getText().trim());
			mergeOffset = cell.getMergeEnd();
			if (mergeOffset != null) {
				// A merge offset makes the cell span several rows and columns in the grid.
				item.setRowSpan(index, mergeOffset.getRow());
				item.setColumnSpan(index, mergeOffset.getColumn());
			}
			index++;
		}
		
		// set row data
		item.setData(row);
		
		return item;
	}
	
	public void addColumn() {
		GridColumn col = createColumn();
		
		firePropertyChange(new PropertyChangeEvent(this, PROPERTY_COLUMN, null, Collections.singletonList(col)));
	}
	
	private GridColumn createColumn() {
		// The index is read before the column is created, so it is the zero-based position of the
		// new column.
		final int colIndex = grid.getColumnCount();
		GridColumn col = new GridColumn(grid, SWT.NONE);
		col.setWidth(70);
		// The header uses the spreadsheet letter reference for the index.
		col.setText(SpreadsheetUtils.getColumnReference(colIndex));
		
		col.setCellRenderer(new SpreadsheetCellRenderer(this));

		GridViewerColumn c = new GridViewerColumn(tableViewer, col);
		c.setLabelProvider(new TooltipLabelProvider(this, colIndex));
		
		// ColumnExpander reads this key back to find the index of the column at the right edge.
		col.setData(COLUMN_INDEX_KEY, colIndex);
		
		// Rows already selected in full extend into the new column.
		BitSet selectedRows = getSelectedRows();
		for (int i = selectedRows.nextSetBit(0); i >= 0; i = selectedRows.nextSetBit(i+1)) {
			grid.selectCell(new Point(colIndex, i));
		}
		
		return col;
	}
	
	/**
	 * Copies the style of a cached cell to a newly loaded cell.
	 */
	private void copyCellData(Cell from, Cell to) {
		to.setStyle(from.getCellStyle());
	}

	/**
	 * Set the parser to this viewer. You need to set the sheet afterwards in
	 * order to successfully load data from the spreadsheet file.
	 * 
	 * @param parser
	 *            the parser to set
	 */
	public void setParser(SpreadsheetViewerAccess parser) {
		this.parser = parser;
	}

	/**
	 * Set the specified sheet as current.
	 * 
	 * @param sheet
	 *            sheet number
	 */
	public void setSheet(int sheet) throws IOException {
		// Only the field changes; the parser is switched on the next loadNextRow call.
		sheetIndex = sheet;
	}
	
	/**
	 * @return sheet number
	 */
	public int getSheet() {
		return sheetIndex;
	}
	
	/**
	 * Return the name of the current sheet, if any.
	 * 
	 * @return name of the current sheet or null if there is none
	 */
	public String getSheetName() {
		return parser != null ? parser.getText() : null;
	}
	
	/**
	 * @return SWT grid instance
	 */
	public Grid getGrid() {
		return grid;
	}
	
	public GridTableViewer getTableViewer() {
		return tableViewer;
	}
	
	/**
	 * @return the SWT control of this viewer (alias for {@link #getGrid()})
	 */
	public Control getControl() {
		return grid;
	}
	
	/**
	 * Return the row with the specified index. If the index exceeds the amount
	 * of currently loaded rows, create the requested row if <code>createVirtual</code>
	 * argument is set to <code>true</code>.
	 * 
	 * @param index row index
	 * @param createVirtual whether to create non-existing row
	 * @return the specified row
	 */
	public Row getRow(int index, boolean createVirtual) {
		// Indices past the loaded rows get a detached Row from rowCache, keyed by index, which is
		// merged when the row is actually loaded.
		if (index < getRowCount()) {
			GridItem item = grid.getItem(index);
			return (Row) item.getData();
		} else if (createVirtual) {
			Row r = rowCache.get(index);
			if (r == null) {
				r = new Row();
				rowCache.put(index, r);
			}
			return r;
		} else {
			return null;
		}
	}

	/**
	 * Get the requested row. If the row is out of the range of currently loaded
	 * rows, a progressive loading of rows takes place.
	 * 
	 * @param index row index
	 * @return the specified row or null if it is out of the file's range
	 */
	public Row getOrLoadRow(int index) {
		// Rows are loaded one at a time until the index is reached or the parser reports the end.
		while (index >= getRowCount() && loadNextRow(grid)) {
		}
		if (index < getRowCount()) {
			GridItem item = grid.getItem(index);
			return (Row) item.getData();
		} else {
			return null;
		}
	}

	/**
	 * Append a new row to the grid.
	 */
	public void appendRow() {
		// Once the data is exhausted, an empty row is appended instead, numbered by the current
		// row count.
		boolean loadingResult = loadNextRow(grid);
		if (!loadingResult) {
			Row row = new Row();
			row.setRowIndex(getRowCount());

			createRowItem(grid, row);
			
			firePropertyChange(new PropertyChangeEvent(this, PROPERTY_ROW, null, row));
		}
	}
	
	/**
	 * Searches for the data cell associated to the specified grid cell. If the containing
	 * row is out of the range of currently loaded rows, a progressive loading of rows takes place.
	 */
	private Cell getDataCellAt(Point cell) {
		Row row = getOrLoadRow(cell.y);
		
		return getCell(cell.x, row);
	}

	public Cell getDataCell(Point cell) {
		// This does not load anything, so cells outside the loaded rows return null.
		Row row = getRow(cell.y, false);
		
		return getCell(cell.x, row);
	}
	
	private Cell getCell(int column, Row row) {
		if (row != null) {
			// A column past the cells of the row counts as an empty cell and returns null.
			if (column < row.getCellCount()) {
				return row.getCell(column);
			}
		}
		return null;
	}
	
	public List<Cell> getDataCells(List<Point> cells) {
		List<Cell> dataCells = new ArrayList<Cell>(cells.size());
		for (Point cell : cells) {
			Cell dataCell = getDataCell(cell);
			dataCells.add(dataCell);
		}
		return dataCells;
	}
	
	public List<Cell> getDataCellsLoading(List<Point> cells) {
		List<Cell> dataCells = new ArrayList<Cell>(cells.size());
		for (Point cell : cells) {
			Cell dataCell = getDataCellAt(cell);
			dataCells.add(dataCell);
		}
		return dataCells;
	}
	
	/**
	 * Return the amount of loaded rows, excluding the placeholder ones.
	 */
	public int getRowCount() {
		int count = grid.getItemCount();
		
		// subtract from count items without data
		return (!virtualRowsEnabled && endReached) ? count : count - PLACEHOLDER_ROW_COUNT;
	}
	
	public String getCellValue(Point cell) {
		Cell dataCell = getDataCellAt(cell);
		if (dataCell != null) {
			return dataCell.getValue();
		} else {
			return "";
		}
	}
	
	public String getRawValue(Point cell) {
		Cell dataCell = getDataCellAt(cell);
		if (dataCell != null) {
			return dataCell.getText();
		} else {
			return "";
		}
	}
	
	public void focusCell(Point cell) {
		// The check is against item count, which includes placeholders, not the loaded row count.
		if (cell.y < grid.getItemCount() && cell.x < grid.getColumnCount()) {
			grid.setFocusItem(grid.getItem(cell.y));
			grid.setFocusColumn(grid.getColumn(cell.x));
		}
	}
	
	public Point getFocusCell() {
		return grid.getFocusCell();
	}
	
	public BitSet getSelectedRows() {
		return selectionHandler.getSelectedRows();
	}
	
	public BitSet getSelectedColumns() {
		return selectionHandler.getSelectedColumns();
	}
	
	public BitSet getPreviousSelectedColumns() {
		return selectionHandler.getPreviousColumns();
	}
	
	public BitSet getPreviousSelectedRows() {
		return selectionHandler.getPreviousRows();
	}
	
	public void setCellHighlightProvider(CellHighlightProvider cellHighlightProvider) {
		this.cellHighlightProvider = cellHighlightProvider;
	}
	
	public CellHighlightProvider getCellHighlightProvider() {
		return cellHighlightProvider;
	}
	
	public void setCellFooterProvider(CellLocator cellFooterProvider) {
		this.cellFooterProvider = cellFooterProvider;
	}
	
	public CellLocator getCellFooterProvider() {
		return cellFooterProvider;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyListeners.add(listener);
	}

	public boolean removePropertyChangeListener(PropertyChangeListener listener) {
		return propertyListeners.remove(listener);
	}
	
	private void firePropertyChange(PropertyChangeEvent evt) {
		for (PropertyChangeListener listener : propertyListeners) {
			listener.propertyChange(evt);
		}
	}
	
	public void addRowListener(RowListener listener) {
		if (rowListeners == null) {
			rowListeners = new ArrayList<RowListener>();
		}
		rowListeners.add(listener);
	}
	
	/**
	 * Spreadsheet-specific {@link GridItem} that takes into account the additional
	 * footer height.
	 * 
	 *
	 */
	private static class RowItem extends GridItem {

		private SpreadsheetViewer viewer;
		private int rowIndex;
		private int lastHeight;
		
		public RowItem(final Grid parent, final int style, SpreadsheetViewer spreadsheetViewer, int rowIndex) {
			// The row index is passed as the insertion position in the grid.
			super(parent, style, rowIndex);
			this.viewer = spreadsheetViewer;
			this.rowIndex = rowIndex;
		}
		
		@Override
		public int getHeight() {
			int height = super.getHeight();
			
			CellLocator cellFooterProvider = viewer.getCellFooterProvider();
			if (cellFooterProvider != null) {
				// Rows the footer provider accepts are drawn FOOTER_HEIGHT pixels taller.
				if (cellFooterProvider.isValidIndex(rowIndex)) {
					height += FOOTER_HEIGHT;
				}
			}
			
			// A change in height marks the scroll values stale so the scrollbars get recalculated.
			if (lastHeight != height) {
				((SpreadsheetGrid) getParent()).setScrollValuesObsolete();
				lastHeight = height;
			}
			
			return height;
		}
		
	}

	public static class TooltipLabelProvider extends CellLabelProvider {

		private SpreadsheetViewer viewer;
		private int columnIndex;
		
		/**
		 * Shift of the tooltip from the cursor.
		 */
		private static final Point TOOLTIP_SHIFT = new Point(10, 10);
		
		public TooltipLabelProvider(SpreadsheetViewer spreadsheetViewer, int columnIndex) {
			this.viewer = spreadsheetViewer;
			this.columnIndex = columnIndex;
		}

		@Override
		public void update(ViewerCell cell) {
		}
		
		@Override
		public String getToolTipText(Object element) {
			return viewer.cellTooltipProvider == null ? null :
				viewer.cellTooltipProvider.getTooltip((Row) element, columnIndex);
		}
		
		@Override
		public int getToolTipTimeDisplayed(Object object) {
			// Tooltips show at once and stay for 20 seconds, offset 10 by 10 pixels from the
			// cursor.
			return 20000;
		}
		
		@Override
		public int getToolTipDisplayDelayTime(Object object) {
			return 0;
		}
		
		@Override
		public Point getToolTipShift(Object object) {
			return TOOLTIP_SHIFT;
		}
		
	}
	
	public void setCellTooltipProvider(CellTooltipProvider cellTooltipProvider) {
		this.cellTooltipProvider = cellTooltipProvider;
	}
	
	public CellTooltipProvider getCellTooltipProvider() {
		return cellTooltipProvider;
	}
	
	private class SelectionHandler extends MouseAdapter implements KeyListener, MouseMoveListener {
		
		private int downX, downY;
		// row range selection variables
		private int rangeStart = -1;
		private int rangeEnd = -1;
		private BitSet ctrlSelection;
		private BitSet selectedRows = new BitSet();
		private BitSet selectedColumns = new BitSet();
		private BitSet previousRows;
		private BitSet previousColumns;
		
		// column range selection variables
		private int anchorColumn = -1;
		private int lastColumn = -1;
		
		private boolean headerDrag;
		
		private Point[] columnCells = new Point[0];
		
		@Override
		public void mouseDown(MouseEvent e) {

			downX = e.x;
			downY = e.y;
			headerDrag = false;

			// The selection before the click is saved so that listeners can compare it and
			// notifications fire only on a change.
			previousColumns = (BitSet) selectedColumns.clone();
			previousRows = (BitSet) selectedRows.clone();
			
			// whole sheet selection handling
			if ((downX <= grid.getRowHeaderWidth()) && (downY <= grid.getHeaderHeight())) {
				rangeStart = 0;
				rangeEnd = Integer.MAX_VALUE;
				anchorColumn = -1;
				return;
			}

			// header dragging handling
			if (downY <= grid.getHeaderHeight() && grid.getCursor() != null) {
				headerDrag = true;
				return;
			}
			
			rangeStart = -1;
			rangeEnd = -1;
			
			// header or row range selection handling
			if ( downY > grid.getHeaderHeight() || (e.stateMask & SWT.SHIFT) == 0) { 
				anchorColumn = -1;
				lastColumn = -1;
			}
			
			// remove selection if neither of the selection modifier masks is set
			if ((e.stateMask & EditorPreferences.getShortcutModifierMask()) == 0) {
				selectedRows.clear();
				selectedColumns.clear();
			}
			
			// row or cell selection handler
			if (downX <= grid.getRowHeaderWidth()) {
				// row is probably selected
				GridItem item = grid.getItem(new Point(downX, downY));
				if (item != null) {	
					// Row indices come from the Row data of the item, not from the position of the
					// item.
					rangeStart = ((Row) grid.getItem(new Point(downX, downY)).getData()).getRowIndex();
					rangeEnd = rangeStart;
					
					if ((e.stateMask & EditorPreferences.getShortcutModifierMask()) != 0) {
						ctrlSelection = new BitSet(grid.getItemCount());
						
						int[] indices = grid.getSelectionIndices();
						for (int i = 0; i < indices.length; i++) {
							ctrlSelection.set(indices[i]);
						}

						// The clicked row is flipped in the snapshot, so in mouseUp the xor
						// toggles it relative to its earlier state.
						ctrlSelection.flip(rangeStart);	// second ctrl-click on an item removes it from selection
					} else {
						ctrlSelection = null;
					}
				}
			} else if (downY <= grid.getHeaderHeight() && grid.getCursor() == null) {
				// deselect all if neither of the selection modifier masks is down
				if ((e.stateMask & EditorPreferences.getShortcutModifierMask()) == 0 && (e.stateMask & SWT.SHIFT) == 0) {
					grid.deselectAll();
				}
				if ((e.stateMask & SWT.SHIFT) != 0 && anchorColumn > -1) {
					// The previous shift range is cleared first, so moving the end back toward the
					// anchor shrinks the selection.
					if (lastColumn > -1) {
						for (int i = Math.min(anchorColumn, lastColumn); i <= Math.max(anchorColumn, lastColumn); i++) {
							deselectColumn(i);
							selectedColumns.clear(i);
						}
					}
					lastColumn = grid.indexOf(grid.getColumn(new Point(downX, downY)));
					for (int i = Math.min(lastColumn, anchorColumn); i <= Math.max(lastColumn, anchorColumn); i++) {
						if (!selectedColumns.get(i)) {	// ignore already selected columns
							selectColumn(i);
							selectedColumns.set(i);
						}
					}
				} else {
					anchorColumn = grid.indexOf(grid.getColumn(new Point(downX, downY)));
					lastColumn = anchorColumn;
					
					selectedColumns.flip(anchorColumn); // second ctrl-click removes the column from selection
					if (selectedColumns.get(anchorColumn)) {
						selectColumn(anchorColumn);
						grid.setFocusColumn(grid.getColumn(anchorColumn));
						// Focus goes to row 0 of the newly selected column.
						grid.setFocusItem(grid.getItem(0));
					} else {
						deselectColumn(anchorColumn);
					}
				}
				
				if (!previousColumns.equals(selectedColumns)) {
					grid.notifyListeners(SWT.Selection, null);
				}
			}
			
		}
		
		@Override
		public void mouseMove(MouseEvent e) {
			
			if ((e.stateMask & SWT.BUTTON1) != 0 && !headerDrag && anchorColumn > -1) {
				GridColumn column = grid.getColumn(new Point(e.x, e.y));
				if (column != null) {
					int columnIndex = grid.indexOf(column);
					
					if (columnIndex != lastColumn) {
						BitSet previousSelectedColumns = (BitSet) selectedColumns.clone();
						
						int from = Math.min(lastColumn, columnIndex);
						int to = Math.max(lastColumn, columnIndex);
						// The drag moves away from the anchor, so the columns it passes are added
						// to the selection.
						if ((anchorColumn >= lastColumn && lastColumn > columnIndex) || (anchorColumn <= lastColumn && lastColumn < columnIndex)) {
							// select
							for (int x = from; x <= to; x++) {
								selectColumn(x);
								selectedColumns.set(x);
							}
						} else {
							// deselect the passed columns on the last column's side of the anchor
							if (lastColumn > columnIndex) {
								from = Math.max(from, anchorColumn) + 1;
							} else {
								to = Math.min(to, anchorColumn) - 1;
							}
							for (int x = from; x <= to; x++) {
								deselectColumn(x);
								selectedColumns.clear(x);
							}
							// a drag back past the anchor selects from the anchor to the current column
							if ((columnIndex - anchorColumn) * (lastColumn - anchorColumn) < 0) {
								for (int x = Math.min(anchorColumn, columnIndex); x <= Math.max(anchorColumn, columnIndex); x++) {
									selectColumn(x);
									selectedColumns.set(x);
								}
							}
						}
						if (!previousSelectedColumns.equals(selectedColumns)) {
							grid.notifyListeners(SWT.Selection, null);
						}
					}						
					lastColumn = columnIndex;
				}
			}
			
		}
		
		private void selectColumn(int x) {
			fillColumnCells(x);
			grid.selectCells(columnCells);
		}
		
		private void deselectColumn(int x) {
			fillColumnCells(x);
			grid.deselectCells(columnCells);
		}
		
		private void fillColumnCells(int x) {
			// The buffer grows with the loaded row count and never shrinks, so spare entries can
			// point at rows beyond the current count.
			if (columnCells.length < getRowCount()) {
				columnCells = new Point[getRowCount()];
			}
			
			for (int y = 0; y < columnCells.length; y++) {
				columnCells[y] = new Point(x, y);
			}
		}
		
		@Override
		public void mouseUp(MouseEvent e) {
			if (rangeStart > -1) {
				int[] indices = grid.getSelectionIndices();
				
				// When nothing new is selected, min stays MAX_VALUE and max stays -1, so
				// set(rangeStart, rangeEnd + 1) gets an empty range.
				int minIndex = Integer.MAX_VALUE, maxIndex = -1;
				for (int i = 0; i < indices.length; i++) {
					if (ctrlSelection != null && ctrlSelection.get(indices[i])) {
						// this item has been already selected
						ctrlSelection.clear(indices[i]);
					} else {
						// a newly selected item
						if (maxIndex < indices[i]) {	// max
							maxIndex = indices[i];
						}
						if (minIndex > indices[i]) {	// min
							minIndex = indices[i];
						}
					}
				}

				// A ctrl-click that leaves pending toggles applies them with xor; otherwise the
				// contiguous new range is added.
				if (ctrlSelection != null && !ctrlSelection.isEmpty()) {
					selectedRows.xor(ctrlSelection);
				} else {
					// update the range start and end
					rangeStart = minIndex;
					rangeEnd = maxIndex;
									
					selectedRows.set(rangeStart, rangeEnd + 1);
				}
			}
		}
		
		public BitSet getSelectedRows() {
			return selectedRows;
		}
		
		public BitSet getSelectedColumns() {
			return selectedColumns;
		}
		
		public BitSet getPreviousColumns() {
			return previousColumns;
		}
		
		public BitSet getPreviousRows() {
			return previousRows;
		}

		@Override
		public void keyPressed(KeyEvent ke) {
		}

		@Override
		public void keyReleased(KeyEvent ke) {
			// select all handling
			if ((ke.stateMask & SWT.CTRL) == SWT.CTRL && ke.keyCode == 'a') {
				headerDrag = false;

				previousColumns = (BitSet) selectedColumns.clone();
				previousRows = (BitSet) selectedRows.clone();

				// whole sheet selection handling
				rangeStart = 0;
				rangeEnd = Integer.MAX_VALUE;
				anchorColumn = -1;
				
				grid.selectAllCells();
				
				int[] indices = grid.getSelectionIndices();
				int minIndex = Integer.MAX_VALUE, maxIndex = -1;
				for (int i = 0; i < indices.length; i++) {
					if (ctrlSelection != null && ctrlSelection.get(indices[i])) {
						// this item has been already selected
						ctrlSelection.clear(indices[i]);
					} else {
						// a newly selected item
						if (maxIndex < indices[i]) {	// max
							maxIndex = indices[i];
						}
						if (minIndex > indices[i]) {	// min
							minIndex = indices[i];
						}
					}
				}
					
				rangeStart = minIndex;
				rangeEnd = maxIndex;
								
				selectedRows.set(rangeStart, rangeEnd + 1);
				
				grid.notifyListeners(SWT.Selection, null);
			}
		}

		
	}
	
	public static interface CellTooltipProvider {
		
		String getTooltip(Row itemData, int columnIndex);
		
	}
	
	/**
	 * Spreadsheet row listener.
	 * 
	 *
	 */
	public static interface RowListener {
		
		void rowLoaded(CellEvent data);
		
	}
	
	private class ColumnExpander extends SelectionAdapter {
		
		private static final int MARGIN = 3;
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The probe point is the right edge at the top of the grid; no column there means the
			// visible width is not yet filled by columns.
			Point topRightPoint = new Point(grid.getBounds().width, 0);
			GridColumn column;
			if (topRightPoint.x > 0) { // grid exists...
				column = grid.getColumn(topRightPoint);
				// the last column is only partially visible, add new ones up to the column limit
				while (column == null && grid.getColumnCount() < MAX_COLUMNS) {
					// create missing column
					addColumn();
					column = grid.getColumn(topRightPoint);
				}
				if (column != null) {
					int colIndex = ((Integer) column.getData(COLUMN_INDEX_KEY));
					int max = MAX_COLUMNS;	// maximum column limit
					// Columns are added until the one at the right edge is more than MARGIN (3)
					// columns from the last; for example, with column 8 at the edge and 10
					// columns, two more are created.
					while (colIndex > grid.getColumnCount() - MARGIN && colIndex < max) {
						// create little more columns
						addColumn();
					}
					column = grid.getColumn(topRightPoint);
				}
			}
		}
		
	}
	
	public int getColumnCount() {
		return grid.getColumnCount();
	}
	
	public int getLastLoadedRow() {
		return lastLoadedRow;
	}
	
	private boolean isItemVisible(int itemIndex) {
		int y = 0;
		
		// add the header height
		if (grid.getHeaderVisible()) {
			y += grid.getHeaderHeight();
		}
		
		// start with item at the top
		int currIndex = grid.getTopIndex();
		
		// special case: the topIndex has moved below the specified index
		if (currIndex > itemIndex) {
			return false;
		}
		
		int gridHeight = grid.getBounds().height;

		// iterate over items and sum up their heights, until the specified item is reached
		while (currIndex != itemIndex) {
			GridItem currItem = grid.getItem(currIndex);
			// The extra 1 per item stands for the line between rows; once the sum passes the grid
			// height the item is off-screen.
			y += currItem.getHeight() + 1;
			currIndex++;
			
			if (y > gridHeight) {
				// the specified item lies below the visible area
				return false;
			}
		}

		return true;
	}
	
	public void loadAllRows() {
		while (loadNextRow(grid));
	}
	
}
