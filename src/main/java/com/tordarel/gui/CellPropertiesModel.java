package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.editors.spreadsheet.properties.Orientation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

public class CellPropertiesModel {

	/**
	 * Working marker meaning that no cell has been examined yet. It is compared by identity, never
	 * by equals.
	 */
	private static java.lang.Object MIXED_VALUE = new java.lang.Object();
	
	private static final java.lang.String[] PROPERTY_NAMES = new java.lang.String[] {
		"Skip", "MappingMode", "CloverField", "FormatField"
	};
	
	// special property value that is set 
	// when multiple cells contain different values for the given property 
	public static java.lang.Object NO_VALUE = new java.lang.Object();
	
	private CellSelectionProvider selectionProvider;
	private MappingSheet cellsMapping;

	private List<Point> selectedCells;
	private BitSet selectedColumns;
	private BitSet selectedRows;

	private SpreadsheetMapping spreadsheetMapping;

	public interface CellFilter {
		
		boolean accept(MappingProperties cellOrColumnProperties);
		
	}
	
	private Map<java.lang.String, java.lang.Object> propertyValues = new HashMap<java.lang.String,java.lang.Object> (PROPERTY_NAMES.length);
	
	private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();
	private List<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();

	
	/**
	 * Creates a new model for mapping properties
	 * @param selectionProvider a provider of the current cell selection in the mapping sheet
	 * @param cellsMapping a mutable mapping of properties for individual cells, columns and rows
	 */
	public CellPropertiesModel(CellSelectionProvider selectionProvider, MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping) {
		this.selectionProvider = selectionProvider;
		this.cellsMapping = cellsMapping;
		this.spreadsheetMapping = spreadsheetMapping;
		
		selectionProvider.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshAllProperties(true);
				fireSelectionChanged();
			}
		});
	}

	/**
	 * Reloads properties from the current mapping for the specified properties.
	 * The specified properties are reset to MIXED_VALUE and finally set
	 * to NO_VALUE or to the common value, if the same property value is found
	 * for all selected cells.
	 * @param refreshSelection if true, the current selection is also updated
	 * @param propertyNames
	 */
	public void refreshProperties(boolean refreshSelection, java.lang.String...propertyNames) {
		// A LinkedHashSet is needed because the set is mutable: refreshProperties removes names
		// from it once they are found to differ.
		Set<java.lang.String> set = new LinkedHashSet<java.lang.String>(Arrays.asList(propertyNames));
		refreshProperties(set, refreshSelection);
	}
	
	/**
	 * Reloads properties from the current mapping for all known properties.
	 * @param refreshSelection if true, the current selection is also updated
	 */
	public void refreshAllProperties(boolean refreshSelection) {
		Set<java.lang.String> propertyNames = new LinkedHashSet<java.lang.String>(Arrays.asList(PROPERTY_NAMES));
		refreshProperties(propertyNames, refreshSelection);
	}

	/**
	 * Reloads properties from the current mapping for the specified properties.
	 * The specified properties are reset to MIXED_VALUE and finally set
	 * to NO_VALUE or to the common value, if the same property value is found
	 * for all selected cells.
	 * 
	 * @param propertyNames
	 * @param refreshSelection if true, the current selection is also updated
	 */
	private void refreshProperties(Set<java.lang.String> propertyNames, boolean refreshSelection) {
		// for every known property, the implicit value is first set to MIXED_VALUE
		for (java.lang.String propertyName : propertyNames) {
			// The map is shared, so properties that are not named here keep their previous values.
			propertyValues.put(propertyName, MIXED_VALUE);
		}
		// set the current selection if requested
		if (refreshSelection) {
			selectedCells = selectionProvider.getSelectedCells();
			// getRowSelection() goes into selectedColumns and getColumnSelection() into
			// selectedRows. The rest of the class uses these fields with that same swapped
			// meaning, so both places must change together.
			selectedColumns = selectionProvider.getRowSelection();
			selectedRows = selectionProvider.getColumnSelection();
				}
			
		// set the implicit value of properties to NO_VALUE or the common value for the entire selection
		MappingProperties defaultCellProperties = new MappingProperties();
		// Precondition: a selection has been loaded at least once, because a null selectedCells
		// fails here. With an empty selection every property is left as MIXED_VALUE.
		for (Point cell : selectedCells) {
			MappingProperties cellProperties = cellsMapping.getCellProperties(cell);
			if (cellProperties == null) {
				// there is no mapping stored for this particular cell
				cellProperties = defaultCellProperties;
			}
			for (Iterator<java.lang.String> it = propertyNames.iterator(); it.hasNext();) {
				java.lang.String propertyName = it.next();

				java.lang.Object value  = cellProperties.getProperty(propertyName);
				java.lang.Object commonValue = propertyValues.get(propertyName);
				
				if (commonValue == MIXED_VALUE) {
					propertyValues.put(propertyName, value);
				}
				else if (value != commonValue && (value == null || !value.equals(commonValue))) {
					propertyValues.put(propertyName, NO_VALUE);
					// A property that already differs stays NO_VALUE, so it is not checked again
					// for the remaining cells.
					it.remove();
				}
			}
			if (propertyNames.isEmpty()) {
				// all properties have differing values already
				break;
			}
		}
	}
	
	/**
	 * Returns a value of the given property for the selected cells.
	 * Supports all properties (entries) of the given mapping.
	 * 
	 * @param propertyName property name (support defined in the mapping)
	 * @return If the value is same for all selected cells, it is returned,
	 * otherwise <code>NO_VALUE</code> is returned for differing values.
	 */
	public java.lang.Object getProperty(java.lang.String propertyName) {
		return propertyValues.get(propertyName);
	}

	/**
	 * Sets value of the given property.
	 * @param propertyName property name (support defined in the mapping)
	 * @param value a new value of the property
	 */
	public void setProperty(java.lang.String propertyName, java.lang.Object value) {
		setProperty(propertyName, value, null);
	}
	
	/**
	 * Sets value of the given property for selected cells, columns and rows
	 * that satisfy the given predicate.
	 * @param propertyName property name (support defined in the mapping)
	 * @param value a new value of the property
	 * @param predicate selected cells and columns are included only if the given
	 * predicate returns true
	 */
	public void setProperty(java.lang.String propertyName, java.lang.Object value, CellFilter predicate) {
		Orientation orientation = spreadsheetMapping.getOrientation();
		
		// point (cell) belongs to a selected virtual column 
		// if its column is selected in the horizontal orientation
		// or its row is selected in the vertical orientation
		BitSet selectedVirtColumn = (orientation == Orientation.VERTICAL) ? selectedRows : selectedColumns;
		
		boolean settingMappingModeToUnmapped = 
				(propertyName == "MappingMode") && (value == MappingMode.UNMAPPED);  
		
		for (Point cell : selectedCells) {
			// Example: in horizontal orientation, with column 2 selected, cell (2,0) is written
			// and (2,5) is skipped, because the column property covers the rest of it.
			if (settingMappingModeToUnmapped || 
					((! selectedVirtColumn.get(orientation.getColumn(cell))) || (orientation.getRow(cell) == 0))) {
				// cells of a selected virtual column are skipped, except for its first row
				if (predicate == null || predicate.accept(cellsMapping.getCellProperties(cell))) {
					cellsMapping.setCellProperty(cell, propertyName, value);
				}
			}
		}
		// Column properties are set only in the horizontal orientation
		// and Row properties are set only in the vertical orientation.
		// When mapping mode is set to 'Unmapped' even in wrong orientation,
		// we store it also to column/row
		if (settingMappingModeToUnmapped || (orientation == Orientation.HORIZONTAL)) {
			// Here selectedRows holds the column indices (see the swap in refreshProperties),
			// which is why it drives the column loop.
			for (int col = selectedRows.nextSetBit(0); col >= 0; col = selectedRows.nextSetBit(col+1)) {
				if (predicate == null || predicate.accept(cellsMapping.getColumnProperties(col))) {
					cellsMapping.setColumnProperty(col, propertyName, value);
				}
			}
		}
		if (settingMappingModeToUnmapped || (orientation == Orientation.VERTICAL)) {
			for (int row = selectedColumns.nextSetBit(0); row >= 0; row = selectedColumns.nextSetBit(row+1)) {
				if (predicate == null || predicate.accept(cellsMapping.getRowProperties(row))) {
					cellsMapping.setRowProperty(row, propertyName, value);
				}
			}
		}
		// without a filter and with no row or column selected, the new value is common to all selected cells;
		// otherwise the property is reloaded from the mapping
		if ((predicate == null) && selectedColumns.isEmpty() && selectedRows.isEmpty()) {
			propertyValues.put(propertyName, value);
		}
		else {
			refreshProperties(false, propertyName);
		}
		// The old value is always reported as null, so listeners cannot compare old with new.
		firePropertyChange(new PropertyChangeEvent(this, propertyName, null, value));
	}
	
	public void resetProperty(java.lang.String propertyName) {
		// Every property is reloaded, not just the named one.
		refreshAllProperties(false);
		firePropertyChange(new PropertyChangeEvent(this, propertyName, null, null));
	}
	
	/**
	 * Returns true if there are no cells selected, false otherwise.
	 */
	public boolean isSelectionEmpty() {
		return (selectedCells == null) || selectedCells.isEmpty();
	}
	
	/**
	 * Adds a listener that is notified whenever the selection of this object changes,
	 * that is, on invocation of fireSelectionChanged().
	 * @param listener
	 */
	public void addSelectionListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}
	
	/**
	 * Adds a listener that is notified whenever a property value changes.
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeListeners.add(listener);
	}

	/**
	 * Called to notify registered listeners
	 */
	public void fireSelectionChanged() {
		for (ISelectionChangedListener listener : selectionListeners) {
			// Listeners get a null event and must read the selection back from this model.
			listener.selectionChanged(null);
		}
	}

	/**
	 * Called to notify registered listeners
	 */
	private void firePropertyChange(PropertyChangeEvent event) {
		for (PropertyChangeListener listener : propertyChangeListeners) {
			listener.propertyChange(event);
		}
	}

	/**
	 * @return list of selected cells
	 */
	public List<Point> getSelectedCells() {
		return selectedCells;
	}
	
	/**
	 * @return bit set updated during last refresh
	 */
	public java.util.BitSet getSelectedColumns(){
		return selectedColumns;
	}

}
