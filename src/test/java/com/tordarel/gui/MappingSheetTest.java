package com.tordarel.gui;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.graphics.Point;
import org.junit.Test;

public class MappingSheetTest {

	@Test
	public void editingOneCellLeavesItsRowMapping() {
		MappingSheet sheet = new MappingSheet();
		sheet.setCellProperty(new Point(0, 0), MappingProperties.CLOVER_FIELD_PROPERTY, "id");
		// Row 0 gets its own mapping alongside the one on cell (0,0).
		sheet.setRowProperty(0, MappingProperties.CLOVER_FIELD_PROPERTY, "amount");
		// a cell right of the grid, on the mapped row
		sheet.setCellProperty(new Point(2, 0), MappingProperties.CLOVER_FIELD_PROPERTY, "customer");
		// Setting a cell must not overwrite the row's field.
		assertEquals("amount", sheet.getRowProperties(0).getCloverField());
		// a cell the grid grew by, on the mapped row
		sheet.setCellProperty(new Point(1, 0), MappingProperties.CLOVER_FIELD_PROPERTY, "name");
		assertEquals("amount", sheet.getRowProperties(0).getCloverField());
		// The cell set earlier keeps its field after the grid grows to column 1.
		assertEquals("customer", sheet.getCellProperties(new Point(2, 0)).getCloverField());
	}
}
