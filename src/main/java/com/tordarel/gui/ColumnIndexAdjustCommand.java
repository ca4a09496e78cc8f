/*
 * Sets a field property through SetPropertyCommand. When a column cache array is given, it also
 * shifts one cached column entry by a fixed amount, and undo reverses that shift.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;

public class ColumnIndexAdjustCommand extends SetPropertyCommand {


	/**
	 * Null when the three-argument constructor is used; the command then only changes the
	 * property.
	 */
	private Integer[] columnCache;
	private int columnIndex;
	private int adjustment;
	
	public ColumnIndexAdjustCommand(FieldMetadata field, String propertyName,
			String propertyValue) {
		super(field, propertyName, propertyValue);
	}
	
	public ColumnIndexAdjustCommand(FieldMetadata field, String propertyName,
			String propertyValue, Integer[] columnCache, int columnIndex, int adjustment) {
		super(field, propertyName, propertyValue);
		this.columnCache = columnCache;
		this.columnIndex = columnIndex;
		this.adjustment = adjustment;
	}


	@Override
	public void execute() {
		super.execute();
		if (columnCache != null) {
			// Example: cache[2] = 5 with adjustment 3 becomes 8 on execute and returns to 5 on
			// undo.
			columnCache[columnIndex] += adjustment;
		}
	}
	
	@Override
	public void undo() {
		super.undo();
		if (columnCache != null) {
			columnCache[columnIndex] -= adjustment;
		}
	}
}
