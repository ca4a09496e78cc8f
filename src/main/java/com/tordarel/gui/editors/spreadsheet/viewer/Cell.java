package com.tordarel.gui.editors.spreadsheet.viewer;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;

/**
 * One cell read from a spreadsheet: position, raw and formatted value, type, style, font and the
 * offset to the end of the merged region it starts. Types follow the spreadsheet cell types: 0
 * numeric, 1 string, 2 formula, 3 blank, 4 boolean, 5 error.
 */
public class Cell {

	/**
	 * Indexed by the cell type codes 0 to 5 listed in the class comment.
	 */
	private static final String[] TYPE_NAMES = { "numeric", "string", "formula", "blank", "boolean", "error" };

	private CellPosition position;
	private CellPosition mergeEnd;
	private String value;
	private String formattedValue;
	/**
	 * A new cell is blank until a type is set.
	 */
	private int cellType = 3;
	private int cachedResultType;
	private CellStyle style;
	private Font font;

	public static String getCellTypeName(int type) {
		// A code outside 0 to 5 gives "unknown" instead of throwing.
		return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "unknown";
	}

	public CellPosition getPosition() {
		return position;
	}

	public void setPosition(CellPosition position) {
		this.position = position;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Same as setValue; both set the raw value.
	 */
	public void setRawValue(String value) {
		setValue(value);
	}

	public String getFormattedValue() {
		return formattedValue;
	}

	public void setFormattedValue(String formattedValue) {
		this.formattedValue = formattedValue;
	}

	/**
	 * The text shown for the cell: the formatted value, else the raw one.
	 */
	public String getText() {
		// Only null falls back to the raw value; an empty formatted value is still shown.
		return formattedValue != null ? formattedValue : value;
	}

	public int getCellType() {
		return cellType;
	}

	public void setCellType(int cellType) {
		this.cellType = cellType;
	}

	/**
	 * Same as setCellType.
	 */
	public void setType(int cellType) {
		setCellType(cellType);
	}

	/**
	 * Type of the cached result of a formula cell.
	 */
	public int getCachedFormulaResultType() {
		// 0 until set, and meaningful only for formula cells.
		return cachedResultType;
	}

	public void setCachedResultType(int cachedResultType) {
		this.cachedResultType = cachedResultType;
	}

	public CellStyle getCellStyle() {
		return style;
	}

	public void setStyle(CellStyle style) {
		this.style = style;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Rows and columns from this cell to the last cell of the merged region it starts; null when
	 * it starts none.
	 */
	public CellPosition getMergeEnd() {
		return mergeEnd;
	}

	public void setMergeEnd(CellPosition mergeEnd) {
		this.mergeEnd = mergeEnd;
	}

	/**
	 * Same as setMergeEnd.
	 */
	public void setMergeOffset(CellPosition mergeEnd) {
		setMergeEnd(mergeEnd);
	}

}
