/*
 * Switches the mapping mode of the selected spreadsheet cells and keeps the sheet's step and
 * default skip consistent with the cells that stay mapped. The action is enabled only while no
 * cell selection is active and the selected properties carry a different mode, and it re-checks
 * this on every selection or property change of the properties model. applyMapping is public and
 * static, and mapSelectedFields calls it after binding field names to selected cells one by one,
 * possibly asking the user to confirm each remapping.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

public class MappingModeAction extends Action {

	private CellSelectionProvider selectionProvider;
	private CellPropertiesModel mappingPropertiesProvider;
	private MappingMode mappingMode;
	private MappingSheet cellsMapping;
	private SpreadsheetMapping spreadsheetMapping;

	/**
	 * Static, so turning confirmation off in one remapping dialog turns it off for every instance
	 * as long as the class stays loaded.
	 */
	private static boolean confirmRemapping = true;

	public MappingModeAction(CellSelectionProvider cellSelectionProvider, CellPropertiesModel cellMappingPropertiesProvider,
			MappingSheet cellsMapping, MappingMode mappingMode, SpreadsheetMapping spreadsheetMapping) {
		super();
		this.selectionProvider = cellSelectionProvider;
		this.mappingPropertiesProvider = cellMappingPropertiesProvider;
		this.mappingMode = mappingMode;
		this.cellsMapping = cellsMapping;
		this.spreadsheetMapping = spreadsheetMapping;
		
		mappingPropertiesProvider.addSelectionListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateEnabled();
			}
		});
		mappingPropertiesProvider.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateEnabled();
			}
		});
		
		// Sets the initial enabled state; the listeners only react to later changes.
		updateEnabled();
	}

	private void updateEnabled() {
		// no active selection and the mapping mode differs
		setEnabled(!selectionProvider.isSelectionActive() && mappingPropertiesProvider.getProperty("MappingMode") != mappingMode);
	}
	
	@Override
	public void run() {
		mappingPropertiesProvider.refreshAllProperties(true); // trigger property panel update
		applyMapping(mappingPropertiesProvider, mappingMode, cellsMapping, spreadsheetMapping);
	}
	
	/**
	 * Changes the mapping mode of cells to {@link MappingMode}
	 * @param mappingMode
	 * @param cellsMapping
	 * @param spreadsheetMapping
	 */
	public static void applyMapping(CellPropertiesModel mappingPropertiesProvider,
			MappingMode mappingMode, MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping) {
		if (mappingMode != MappingMode.UNMAPPED) {
	        UnmappedCellFilter predicate = new UnmappedCellFilter();
			// The filter limits the default skip to cells that were unmapped or had no properties,
			// and records whether it matched any.
			mappingPropertiesProvider.setProperty("Skip", spreadsheetMapping.getDefaultSkip(), predicate);
			boolean recomputeStep = predicate.hasUnmappedCells();

			updateMappingModeProperties(mappingMode, mappingPropertiesProvider);
			// Only reached when some selected cell was unmapped before; adjustStepToMappedRows
			// then measures the rows of all cells whose mode is not UNMAPPED.
			if (recomputeStep) {
				adjustStepToMappedRows(cellsMapping, spreadsheetMapping);
			}
		} else {
			updateMappingModeProperties(mappingMode, mappingPropertiesProvider);
			// After unmapping, step and default skip go back to 1 only if no cell in the whole
			// sheet remains mapped.
			resetStepIfUnmapped(cellsMapping, spreadsheetMapping);
		}
	}

	private static void resetStepIfUnmapped(MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping) {
		boolean resetStepAndDefaultSkip = true;
		for (Map.Entry<Point, MappingProperties> entry : cellsMapping.getCellEntries()) {
			if (entry.getValue().getMappingMode() != MappingMode.UNMAPPED) {
				resetStepAndDefaultSkip = false;
				break;
			}
		}
		
		if (resetStepAndDefaultSkip) {
			spreadsheetMapping.setStep(1);
			spreadsheetMapping.setDefaultSkip(1);
		}		
	}

	private static void updateMappingModeProperties(MappingMode mappingMode, CellPropertiesModel mappingPropertiesProvider) {
		mappingPropertiesProvider.setProperty("MappingMode", mappingMode);
		// Any mode other than EXPLICIT drops the field binding; no setProperty call is made when
		// the field is already null or an empty string.
		if (mappingMode != MappingMode.EXPLICIT) {
			Object field = mappingPropertiesProvider.getProperty("CloverField");
			if (field != null && (!(field instanceof String) || ((String)field).length() > 0)) {
				mappingPropertiesProvider.setProperty("CloverField", null);
			}
		}
	}
	
	private static class UnmappedCellFilter implements CellPropertiesModel.CellFilter {
		
		private boolean unmapped;
		
		@Override
		public boolean accept(MappingProperties properties) {
			// A null properties object counts as unmapped; the flag stays set once any cell is
			// accepted, so one filter instance serves one setProperty pass.
			boolean result = properties == null || properties.getMappingMode() == MappingMode.UNMAPPED;
			if (result) {
				unmapped = true;
			}
			return result;
		}

		public boolean hasUnmappedCells() {
			return unmapped;
		}
		
	}

	/**
	 * Finds the highest distance in rows of mapped cells and eventually increases mapping step
	 * to fill this distance in order to sent all the data to cloverfields.
	 * 
	 * @param cellsMapping
	 * @param spreadsheetMapping
	 */
	private static void adjustStepToMappedRows(MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping) {
		// group rows of mapped cells by column, then find the row range (max Y - min Y)
		Map<Integer, List<Integer>> columnCellRows = new HashMap<Integer, List<Integer>>();
		for (Map.Entry<Point, MappingProperties> entry : cellsMapping.getCellEntries()) {
			if (entry.getValue().getMappingMode() != MappingMode.UNMAPPED) {
				Point cell = entry.getKey();
				int row = spreadsheetMapping.getOrientation().getRow(cell);
				int column = spreadsheetMapping.getOrientation().getColumn(cell);
				List<Integer> rows = columnCellRows.get(column);
				if (rows == null) {
					rows = new ArrayList<Integer>();
					columnCellRows.put(column, rows);
				}
				rows.add(row);
			}
		}
		
		// E.g. mapped cells in rows 2, 3 and 5, in any columns, give minY 2, maxY 5 and a distance
		// of 4; the step becomes 4 only if it was smaller.
		int maxDist = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (Map.Entry<Integer, List<Integer>> entry : columnCellRows.entrySet()) {
			for (Integer row : entry.getValue()) {
				if (minY > row) {
					minY = row;
				}
				if (maxY < row) {
					maxY = row;
				}
			}
		}
		// With no mapped cells both bounds keep their start values and maxDist stays MIN_VALUE, so
		// the step is left unchanged.
		if (maxY == Integer.MIN_VALUE || minY == Integer.MAX_VALUE) {
			maxDist = Integer.MIN_VALUE;
		} else {
			maxDist = maxY - minY + 1;
		}

		int step = spreadsheetMapping.getStep();
		if (maxDist > step) {
			spreadsheetMapping.setStep(maxDist);
		}
	}

	public static void mapSelectedFields(CellPropertiesModel selectionMappingPropertiesProvider, MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping, List<String> fieldNames) {
		// Cells and field names are paired by position; entries beyond the shorter list are
		// ignored, and a null name leaves its cell untouched.
		Point[] cells = selectionMappingPropertiesProvider.getSelectedCells().toArray(new Point[0]);
		String[] fieldNamesArray = fieldNames.toArray(new String[fieldNames.size()]);
		for (int i = 0; i < cells.length && i < fieldNamesArray.length; i++) {
			if (fieldNamesArray[i] != null) {
				MappingProperties props = cellsMapping.getCellProperties(cells[i]);
				boolean doIt = true;
				if (props != null) {
					String oldField = (String)props.getProperty("CloverField");
					// Confirmation is asked only when the cell is already bound to a different
					// non-empty field and confirmation has not been turned off.
					if (oldField != null && oldField.length() > 0 && !oldField.equals(fieldNamesArray[i]) && confirmRemapping) {
				        MessageDialogWithToggle dialog = MessageDialogWithToggle.open(MessageDialogWithToggle.QUESTION,
				        		Display.getDefault().getActiveShell(), "Remapping confirmation",
				        		"Cell " + SpreadsheetUtils.getColumnReference(cells[i].x) + ( cells[i].y + 1) + " is currently mapped to field \"" + oldField + "\".\n"
				        				+ "Realy switch the cell mapping to field \"" + fieldNamesArray[i] + "\"?", "Automatically perform future remappings without confirmation",
				        		false, null, null, SWT.SHEET);
						// Only a YES answer remaps; the toggle turns off later confirmations
						// unless the dialog was cancelled, even after a NO.
						doIt &= dialog.getReturnCode() == IDialogConstants.YES_ID;
						if (dialog.getReturnCode() != IDialogConstants.CANCEL_ID && dialog.getToggleState()) {
							confirmRemapping = false;
						}
					}
				}
				if (doIt) {
					cellsMapping.setCellProperty(cells[i], "CloverField", fieldNamesArray[i]);
				}
			}
		}
		// After all cells are written, the CloverField value is reset in the model and the cells
		// switch to EXPLICIT mode, which may also enlarge the step.
		selectionMappingPropertiesProvider.resetProperty("CloverField");
		applyMapping(selectionMappingPropertiesProvider, MappingMode.EXPLICIT, cellsMapping, spreadsheetMapping);
	}
	
}
