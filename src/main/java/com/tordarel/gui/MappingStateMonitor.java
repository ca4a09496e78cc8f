/*
 * Tracks whether every mapped cell, row and column entry of a CellsMapping uses the spreadsheet
 * mapping's default skip. It refreshes the registered listeners when that answer flips. It
 * recomputes on an All change from the spreadsheet mapping or on a MappingMode or Skip property
 * change, and isAllMapped reads the result.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.HeaderRangesGroup;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MappingStateMonitor implements SpreadsheetMapping.SpreadsheetMappingListener, PropertyChangeListener {

	private SpreadsheetMapping spreadsheetMapping;
	private CellsMapping cellsMapping;
	/**
	 * Starts true before any recomputation. A first result of false therefore notifies listeners,
	 * while a first result of true does not.
	 */
	private boolean stateMatches = true;
	
	private List<Refreshable> listeners;
	
	public MappingStateMonitor(SpreadsheetMapping spreadsheetMapping,
			CellsMapping cellsMapping) {
		this.spreadsheetMapping = spreadsheetMapping;
		this.cellsMapping = cellsMapping;
	}

	public void propertyChanged(String propertyName, HeaderRangesGroup cells,
			Object newValue, Object oldValue) {
		if (propertyName == "All") {
			updateState();
		}
	}


	public void propertyChange(PropertyChangeEvent evt) {
		if ((evt.getPropertyName() == "MappingMode" || evt.getPropertyName() == "Skip")) {
			updateState();
		} 
	}
	
	/**
	 * Checks cell, row and column entries in that order and stops at the first set holding a
	 * non-default entry. An empty mapping counts as matching.
	 */
	private void updateState() {
		List<Set<? extends Map.Entry<?,MappingProperties>>> maps = new ArrayList<Set<? extends Map.Entry<?,MappingProperties>>>();
		
		maps.add(cellsMapping.getCellEntries());
		maps.add(cellsMapping.getRowEntries());
		maps.add(cellsMapping.getColumnEntries());
		
		for (Set<? extends Map.Entry<?,MappingProperties>> map : maps) {
			if (!isDefault(map)) {
				setStateMatches(false);
				return;
			}
			
		}
		setStateMatches(true);
		
	}
	
	private boolean isDefault(Set<? extends Map.Entry<?,MappingProperties>> map) {
		int defaultOffset = spreadsheetMapping.getDefaultSkip();
		
		for (Map.Entry<?,MappingProperties> cellMapping : map) {
			// Unmapped entries count as default whatever their skip. Example: with a default skip
			// of 1, a mapped cell with skip 2 makes the set non-default, but an unmapped cell with
			// skip 2 does not.
			if (cellMapping.getValue().getMappingMode() != MappingMode.UNMAPPED && cellMapping.getValue().getSkip() != defaultOffset) {
				return false;
			}
		}
		return true;
	}

	private void setStateMatches(boolean defaultOffsetOnAllMappedCells) {
		// Listeners hear only transitions, not every recomputation.
		boolean stateChanged = stateMatches != defaultOffsetOnAllMappedCells;
		stateMatches = defaultOffsetOnAllMappedCells;
		if (stateChanged) {
			notifyListeners();
		}
	}

	public boolean isAllMapped() {
		return stateMatches;
	}
	
	public void addListener(Refreshable listener) {
		// The list is created on the first registration. Until then notifyListeners does nothing.
		if (listeners == null) {
			listeners = new ArrayList<Refreshable>();
		}
		listeners.add(listener);
	}
	
	private void notifyListeners() {
		if (listeners != null) {
			for (Refreshable listener : listeners) {
				listener.refresh();
			}
		}
	}

	
}
