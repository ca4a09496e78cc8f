/*
 * Lets metadata fields and records dragged as a local selection be dropped onto a spreadsheet
 * grid. validateDrop accepts the drag. performDrop turns the drop point into a grid cell and gives
 * each distinct field name one consecutive cell from there. It grows the grid if the cells run
 * past its edge, selects them and hands the names to MappingModeAction.mapSelectedFields. A
 * vertical mapping runs the cells right along columns; otherwise they run down along rows.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.Orientation;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetViewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class SpreadsheetDropAdapter extends ViewerDropAdapter {
	
	private SpreadsheetViewer viewer;
	private MappingSheet cellsMapping;
	private SpreadsheetMapping spreadsheetMapping;
	private CellPropertiesModel mappingPropertiesProvider;

	public SpreadsheetDropAdapter(SpreadsheetViewer spreadsheetViewer, CellPropertiesModel mappingPropertiesProvider,
			MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping) {

		// The JFace adapter is bound to the inner table viewer, while the grid itself is reached
		// through viewer.getGrid.
		super(spreadsheetViewer.getTableViewer());
		this.viewer = spreadsheetViewer;
		this.mappingPropertiesProvider = mappingPropertiesProvider;
		this.cellsMapping = cellsMapping;
		this.spreadsheetMapping = spreadsheetMapping;
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		if (!LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
			return false;
		}

		ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
		if (!(selection instanceof IStructuredSelection)) {
			return false;
		}

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		// Only the first selected element is checked here; later elements of other types are
		// skipped in performDrop.
		return structuredSelection.getFirstElement() instanceof DataFieldMetadata
				|| structuredSelection.getFirstElement() instanceof DataRecordMetadata;
	}

	@Override
	public boolean performDrop(Object data) {
		DropTargetEvent event = getCurrentEvent();
		Grid grid = viewer.getGrid();
		IStructuredSelection selection = (IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection();
		
		// Event coordinates are in display space. Subtracting the grid's display origin gives grid
		// coordinates: a drop at (500, 300) on a grid at (400, 250) tests point (100, 50).
		Point gridAbsoluteLocation = grid.toDisplay(0, 0);
		Point gridDropPoint = new Point(event.x - gridAbsoluteLocation.x, event.y - gridAbsoluteLocation.y);
		Point cell = grid.getCell(gridDropPoint);
		
		// A drop outside any cell is rejected without changing the grid.
		if (cell == null) {
			return false;
		}
		
		List<Point> cells = new ArrayList<Point>();
		// Insertion order keeps the names in the same order as their cells, and the set skips
		// repeated names.
		LinkedHashSet<String> fieldNamesOrderedSet = new LinkedHashSet<String>(selection.size());
		
		for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
			Object objectDroppedToTarget = it.next();
			
			if (objectDroppedToTarget instanceof DataRecordMetadata) {
				DataRecordMetadata dataRecordMetadata = (DataRecordMetadata) objectDroppedToTarget;
				for (DataFieldMetadata field : dataRecordMetadata.getFields()) {
					// Auto-filled fields of a dropped record get no cell.
					if (!field.isAutoFilled()) {
						cell = addFieldCell(cell, field, cells, fieldNamesOrderedSet);
					}
				}
			} else if (objectDroppedToTarget instanceof DataFieldMetadata) {
				DataFieldMetadata field = (DataFieldMetadata) objectDroppedToTarget;
				cell = addFieldCell(cell, field, cells, fieldNamesOrderedSet);
			}
		}

		grid.deselectAll();
		grid.setFocusItem((GridItem) event.item);
		// Assumes at least one cell was collected; with none, get(0) throws
		// IndexOutOfBoundsException.
		grid.setFocusColumn(grid.getColumn(cells.get(0).x));

		// The grid must grow before selectCells, because cells past the current columns or rows do
		// not exist yet.
		ensureGridSize(grid, cells);
		grid.selectCells(cells.toArray(new Point[cells.size()]));
		// Selecting cells from code does not fire SWT.Selection, so listeners are notified
		// explicitly.
		grid.notifyListeners(SWT.Selection, null);
		
		List<String> fieldNamesList = new ArrayList<String>(fieldNamesOrderedSet);
		MappingModeAction.mapSelectedFields(mappingPropertiesProvider, cellsMapping, spreadsheetMapping, fieldNamesList);
		
		return true;
	}
	
	private void ensureGridSize(Grid grid, List<Point> cells) {
		for (Point cellToSelect : cells) {
			if (spreadsheetMapping.getOrientation() == Orientation.VERTICAL) {
				// Vertical orientation adds columns until x is covered, capped at
				// SpreadsheetViewer.MAX_COLUMNS: with 3 columns and a cell at x = 4, two columns
				// are added. Otherwise rows are appended until y is covered, with no cap.
				for (int i = grid.getColumnCount(); i <= cellToSelect.x && grid.getColumnCount() < SpreadsheetViewer.MAX_COLUMNS; i++) {
					viewer.addColumn();
				}
			} else {
				for (int i = grid.getItemCount(); i <= cellToSelect.y; i++) {
					viewer.appendRow();
				}
			}
		}
	}
	
	/**
	 * Returns the next cell to use: one column right when vertical, one row down otherwise. A name
	 * already placed keeps the current cell, so no gap is left: dropping a, b, a at (2,5)
	 * vertically fills (2,5) and (3,5).
	 */
	private Point addFieldCell(Point cell, DataFieldMetadata fieldMetadata, List<Point> cells, LinkedHashSet<String> fieldNamesOrderedSet) {
		if (!fieldNamesOrderedSet.contains(fieldMetadata.getName())) {
			fieldNamesOrderedSet.add(fieldMetadata.getName());
			cells.add(cell);
			if (spreadsheetMapping.getOrientation() == Orientation.VERTICAL) {
				return new Point(cell.x + 1, cell.y);
			} else {
				return new Point(cell.x, cell.y + 1);
			}
		}
		return cell;
	}

}
