package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.CellPropertiesModel;
import com.tordarel.gui.CellSelectionAdapter;
import com.tordarel.gui.jface.dialogs.SpreadsheetMappingDialog.CellSelector;

import java.util.ArrayList;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

/**
 * Property editing the selected cells as text; parsing a new value selects those cells and holds
 * the normalized text until the next read.
 */
public class CellsProperty extends MappingProperty2 {

	private CellSelector cellSelector;

	private String pendingText = null;

	public CellsProperty(CellPropertiesModel mappingPropertiesProvider, CellSelector selectionUpdater) {
		super(mappingPropertiesProvider, "Cells", null);

		this.cellSelector = selectionUpdater;
	}

	@Override
	public Object getValue() {
		// Text normalized by the last setValue is returned once and then dropped, so later reads
		// rebuild it from the current selection.
		if (pendingText != null) {
			String selStr = pendingText;
			pendingText = null;
			return selStr;

		}
		return CellSelectionAdapter.toReferenceString(getProvider().getSelectedCells(), getProvider().getSelectedColumns());
	}

	@Override
	public void setValue(Object value) {
		
		ArrayList<Point> cells = new ArrayList<Point>();
		StringBuffer propertyBuffer = new StringBuffer();

		// Any parse failure returns before selectCells, leaving the selection and pending text
		// untouched.
		if (value == null || !(value instanceof String)) return; // need a String
		// Upper-casing lets "a1:b2" parse like "A1:B2".
		String[] commaSplit = ((String)value).toUpperCase().split(",");
		for (String selectionPart : commaSplit) {
			String[] colonSplit = selectionPart.split(":");
			if (colonSplit.length > 2) {
				return; // arrays split by two colons are wrong
			}
			try {
				java.awt.Point coord1 = SpreadsheetUtils.getCellCoordinates(colonSplit[0]); // coords are in A1 notation
				if (colonSplit.length == 1) { // only one reference in this array
					propertyBuffer.append(colonSplit[0]).append(",");
					cells.add(new Point(coord1.x, coord1.y));
				} else {// if x, y of the first one are bigger, they must be swapped (eg A2:A1)
					java.awt.Point coord2 = SpreadsheetUtils.getCellCoordinates(colonSplit[1]);
					int startx, endx, starty, endy;

					if (coord1.x < coord2.x) {
						startx = coord1.x; endx = coord2.x;}
					else {
						startx = coord2.x; endx = coord1.x;}
					if (coord1.y < coord2.y) {
						starty = coord1.y; endy = coord2.y;}
					else {
						starty = coord2.y; endy = coord1.y;}

					if (colonSplit[0].equals(colonSplit[1])) {
						propertyBuffer.append(colonSplit[0]).append(","); // a range of one cell is written as a single reference
					} else {
						// Rows are zero-based internally, so one is added back when writing A1
						// notation.
						propertyBuffer.append (SpreadsheetUtils.getColumnReference(startx) + String.valueOf(starty + 1)).append(":").
						append (SpreadsheetUtils.getColumnReference(endx) + String.valueOf(endy + 1)).append(",");
					}

					for (int x = startx; x < endx + 1; ++x) {
						for (int y = starty; y < endy + 1; ++y) {
							cells.add(new Point(x, y));
						}
					}
				}
			} catch (IllegalArgumentException e) {
				return; // non-existing reference
			}
		}
		
		// Every part appends a trailing comma, so at least one part always leaves one to drop
		// here.
		propertyBuffer.deleteCharAt(propertyBuffer.length() - 1); // erase last comma
		Point[] cellsArray = new Point[cells.size()];

		// The selection is applied before pendingText is set, so the next getValue reads the
		// normalized text.
		cellSelector.selectCells(cells.toArray(cellsArray));
		pendingText = propertyBuffer.toString();

	}

	
	@Override
	public CellEditor createEditor(Composite parent) {
		TextCellEditor editor = new TextCellEditor();
		editor.create(parent);
		
		return editor;
	}
}
