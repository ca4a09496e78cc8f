// Stand-in for the engine's XLSParser: reads sheet names, a preview, column names and metadata of a spreadsheet (Apache POI).
package org.aldetec.data.parser;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public abstract class XLSParser {

	public static final int NO_METADATA_INFO = -1;

	protected DataRecordMetadata metadata;
	private Workbook workbook;
	private Sheet sheet;
	private String sheetName, sheetNumber = "0";
	private int firstRow = 0, metadataRow = NO_METADATA_INFO;

	protected XLSParser(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	public void init() throws ComponentNotReadyException {
	}

	/** An InputStream or ReadableByteChannel with an .xls or .xlsx workbook. */
	public void setDataSource(Object source) throws ComponentNotReadyException {
		close();
		try {
			InputStream in = source instanceof ReadableByteChannel ? Channels.newInputStream((ReadableByteChannel) source) : (InputStream) source;
			workbook = WorkbookFactory.create(in);
		} catch (Exception e) {
			throw new ComponentNotReadyException("Cannot read the spreadsheet: " + e.getMessage(), e);
		}
		selectSheet();
	}

	private void selectSheet() throws ComponentNotReadyException {
		if (workbook == null) return;
		sheet = sheetName != null ? workbook.getSheet(sheetName) : workbook.getSheetAt(Integer.parseInt(sheetNumber.trim()));
		if (sheet == null) throw new ComponentNotReadyException("There is no sheet " + (sheetName != null ? sheetName : sheetNumber));
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public void setSheetNumber(String sheetNumber) {
		this.sheetNumber = sheetNumber;
		this.sheetName = null;
	}

	/** Switches to the named sheet. */
	public boolean getSheet(String name) throws ComponentNotReadyException {
		setSheetName(name);
		selectSheet();
		return true;
	}

	public String[] getSheets() {
		String[] names = new String[workbook == null ? 0 : workbook.getNumberOfSheets()];
		for (int i = 0; i < names.length; i++) names[i] = workbook.getSheetName(i);
		return names;
	}

	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}

	public void setFirstRow(Integer firstRow) {
		this.firstRow = firstRow == null ? 0 : firstRow;
	}

	public void setMetadataRow(int metadataRow) throws ComponentNotReadyException {
		if (metadataRow < 0) throw new ComponentNotReadyException("Invalid metadata row: " + (metadataRow + 1));
		this.metadataRow = metadataRow;
	}

	/** NO_METADATA_INFO (-1) means the sheet has no row of column names. */
	public void setMetadataRowWithAllowedNone(int metadataRow) throws ComponentNotReadyException {
		if (metadataRow < NO_METADATA_INFO) throw new ComponentNotReadyException("Invalid metadata row: " + (metadataRow + 1));
		this.metadataRow = metadataRow;
	}

	/** The columns as "CODE - name": the column letter and its name. */
	public String[] getNames() throws ComponentNotReadyException {
		String[] names = columnNames();
		for (int i = 0; i < names.length; i++) names[i] = org.apache.poi.ss.util.CellReference.convertNumToColString(i) + " - " + names[i];
		return names;
	}

	/** The column names: the metadata row's cells, or the column letters without one. */
	private String[] columnNames() throws ComponentNotReadyException {
		if (sheet == null) selectSheet();
		int columns = columnCount();
		String[] names = new String[columns];
		Row row = metadataRow < 0 || sheet == null ? null : sheet.getRow(metadataRow);
		for (int i = 0; i < columns; i++) {
			String text = row == null ? "" : new DataFormatter().formatCellValue(row.getCell(i));
			names[i] = text.isEmpty() ? org.apache.poi.ss.util.CellReference.convertNumToColString(i) : text;
		}
		return names;
	}

	/** The cell texts of count rows from the start row; null without a sheet. */
	public String[][] getPreview(int start, int count) {
		if (sheet == null) return null;
		int end = Math.min(start + count, sheet.getLastRowNum() + 1), columns = columnCount();
		String[][] result = new String[Math.max(end - start, 0)][columns];
		DataFormatter f = new DataFormatter();
		for (int r = start; r < end; r++) {
			Row row = sheet.getRow(r);
			for (int c = 0; c < columns; c++) result[r - start][c] = row == null ? "" : f.formatCellValue(row.getCell(c));
		}
		return result;
	}

	/** Delimited metadata ("|" between fields, the line separator after the record) with a field per column, named from the metadata row and typed from the first data row. */
	public DataRecordMetadata createMetadata() {
		String[] names;
		try {
			names = columnNames();
		} catch (ComponentNotReadyException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		DataRecordMetadata result = new DataRecordMetadata(sheet.getSheetName().replaceAll("\\W", "_"));
		result.setFieldDelimiter("|");
		result.setRecordDelimiter(org.aldetec.util.string.StringUtils.specCharToString(System.lineSeparator()));
		Row data = sheet.getRow(firstRow);
		for (int i = 0; i < names.length; i++) {
			Cell cell = data == null ? null : data.getCell(i);
			DataFieldType type = DataFieldType.STRING;
			if (cell != null && cell.getCellTypeEnum() == CellType.NUMERIC) type = DateUtil.isCellDateFormatted(cell) ? DataFieldType.DATE : DataFieldType.NUMBER;
			else if (cell != null && cell.getCellTypeEnum() == CellType.BOOLEAN) type = DataFieldType.BOOLEAN;
			String name = names[i].replaceAll("\\W", "_");
			result.addField(new DataFieldMetadata(name.matches("\\d.*") ? "_" + name : name, type, (String) null));
		}
		return result;
	}

	private int columnCount() {
		int columns = 0;
		for (int r = sheet == null ? 0 : sheet.getFirstRowNum(); sheet != null && r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row != null) columns = Math.max(columns, row.getLastCellNum());
		}
		return columns;
	}

	public void close() {
		try {
			if (workbook != null) workbook.close();
		} catch (Exception e) {
			// nothing left to release
		}
		workbook = null;
		sheet = null;
	}
}
