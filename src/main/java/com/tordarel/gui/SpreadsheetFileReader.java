package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.viewer.Cell;
import com.tordarel.gui.editors.spreadsheet.viewer.CellPosition;
import com.tordarel.gui.editors.spreadsheet.viewer.Row;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.MulBlankRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.RecordFactoryInputStream;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.ss.util.CellRangeAddress;
import org.aldetec.util.spreadsheet.CellValueFormatter;

public class SpreadsheetFileReader implements SpreadsheetViewerAccess {
	
	private NPOIFSFileSystem fileSystem;
	private RecordFactoryInputStream[] recordStreams;
	private InputStream[] inputStreams;
	
	private WorkbookReader workbook;		// DOM of workbook
	private CellValueFormatter valueFormatter;
	
	private int[] rowCounters;				// current row for each sheet
	
	/**
	 * Per sheet, a row read ahead that has an index higher than the row counter.
	 */
	private Row[] pendingRow;				// last row read
	/**
	 * Per sheet, the record that ended the last row and starts the next one.
	 */
	private Record[] pendingRecord;			// last record read
	
	private int currentSheet = -1;
	
	private List<Iterator<CellRangeAddress>> sheetRangeIterators;
	private Iterator<CellRangeAddress> currentRangeIterator;
	
	private CellRangeAddress[] nextMergeRange = null;
	
	private String password;
	
	private boolean [] sheetFinished; // describes if the sheet has been read in its entirety
	
	private boolean encrypted = false; // flag describing encryption
	
	private void openSheetStream(int sheetIndex) throws IOException {
		// set correct WORKBOOK
		Biff8EncryptionKey.setCurrentUserPassword(password);
		
		// The merged-region iterator is created once per sheet and reused when the stream is
		// opened again, so merge ranges already consumed are not handed out a second time.
		if (sheetRangeIterators.get(sheetIndex) == null) {
			currentRangeIterator = workbook.getMergedRegions(sheetIndex);
			sheetRangeIterators.set(sheetIndex, currentRangeIterator);
			// nextMergeRange holds the one range whose top-left cell has not been reached yet;
			// getMergeCell only matches that range, so ranges must come in the order cells are
			// read.
			nextMergeRange[sheetIndex] = currentRangeIterator.hasNext() ? currentRangeIterator.next() : null;
		} else {
			currentRangeIterator = sheetRangeIterators.get(sheetIndex);
		}
		
		inputStreams[sheetIndex] = fileSystem.getRoot().createDocumentInputStream("Workbook");
		
		if (!encrypted) {
			// Offsets from the workbook are only used for streams that are not encrypted.
			inputStreams[sheetIndex].skip(workbook.getSheetOffset(sheetIndex));
		}
		recordStreams[sheetIndex] = new RecordFactoryInputStream(inputStreams[sheetIndex], true);
		
		// With encryption the sheet offset is not used, so records are read one by one until the
		// BOF of the wanted worksheet. Example: sheetIndex 2 reads past three worksheet BOFs; BOFs
		// of other types do not count.
		if (encrypted) { // we need to slither to the sheet with Record streamer
			try {
				long bofsToRead = sheetIndex + 1;
				while (bofsToRead > 0) {
					Record r = recordStreams[sheetIndex].nextRecord();
					if (r.getSid() == BOFRecord.sid) {
						BOFRecord bof = (BOFRecord) r;
						if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
							bofsToRead--;
						}
					}
				}
			} catch (Exception e){ // some exception occurred => most likely the password was wrong
				throw new IOException("File too big or password incorrect", e);
			}
		}
	}
	
	/**
	 * Looks at the inputstream and determines whether it is a special password-encrypted stream
	 * returns true if the inputstream is encrypted or false otherwise
	 * Also closes the inputstream
	 */
	private boolean isEncrypted(InputStream is) throws IOException {
		// Only the first two records are checked: the record right after the first one decides
		// whether the workbook stream is encrypted.
		RecordInputStream ris = new RecordInputStream(is); // we create RecordInputStream to work with records on lover lever and use WorkbookRecordList
		// process first two records in stream
		boolean isEncrypted = false;
		if (ris.hasNextRecord()) {
			ris.nextRecord();
			ris.readRemainder();
		}
		if (ris.hasNextRecord()) {
			ris.nextRecord();
			Record r = RecordFactory.createSingleRecord(ris);
			// If fewer than two records exist, the stream counts as not encrypted.
			if (r.getSid() == 0x2f) {
				isEncrypted = true;
			}
		}
		// The stream is closed here, so openWorkbook opens a new stream for each later read.
		is.close();
		return isEncrypted;
	}
	
	/**
	 * Opens XLS workbook possibly even with encryption (works only with WORKBOOK record as it is impossible to query otherwise before the BOF is read)
	 * @throws IOException 
	 */
	private void openWorkbook() throws IOException {
		// set password
		Biff8EncryptionKey.setCurrentUserPassword(password);
		// read DOM
		
		// is it encrypted ?
		encrypted = isEncrypted(fileSystem.getRoot().createDocumentInputStream("Workbook"));
		
		InputStream dis = fileSystem.getRoot().createDocumentInputStream("Workbook");
		
		try {
			// Encryption errors from building the workbook are thrown again as IOException with
			// only the message kept.
			workbook = new WorkbookReader(new RecordFactoryInputStream(dis, true));
		} catch (EncryptedDocumentException e) {
			throw new IOException(e.getMessage());
		}
		
		dis.close();
		valueFormatter = new CellValueFormatter();
		
		int numOfSheets = workbook.getSheetCount();
		
		sheetRangeIterators = new ArrayList<>(numOfSheets);
		
		for (int i = 0; i < numOfSheets; i++) {
			sheetRangeIterators.add(i, null);
		}
		
		nextMergeRange = new CellRangeAddress[numOfSheets];
		
		sheetFinished = new boolean[numOfSheets];
		rowCounters = new int[numOfSheets];
		pendingRow = new Row[numOfSheets];
		pendingRecord = new Record[numOfSheets];
		
		recordStreams = new RecordFactoryInputStream[numOfSheets];
		inputStreams = new InputStream[numOfSheets];
		// A null stream marks a sheet not opened yet; isLineValid opens it on first use.
		for (int sheet = 0; sheet < sheetFinished.length; sheet++) {
			sheetFinished[sheet] = false;
			// Counters start at -1 so the first getSelectionModel call moves to row 0.
			rowCounters[sheet] = -1;
			pendingRow[sheet] = null;
			pendingRecord[sheet] = null;
			recordStreams[sheet] = null; // represents stream open status
			inputStreams[sheet] = null; // represents stream open status
		}
	}

	public void openFile(String fileURL, String password) throws IOException {
		this.password = password;
		
		fileSystem = new NPOIFSFileSystem(new File(fileURL));
		
		openWorkbook();
	}
	
	public void openStream(InputStream inputStream, String password) throws IOException {
		this.password = password;
		
		fileSystem = new NPOIFSFileSystem(inputStream);

		openWorkbook();
	}

	@Override
	public int getLineCount() {
		// This returns the index of the current sheet, -1 until one is picked.
		return currentSheet;
	}

	@Override
	public List<String> getErrorLines() throws IOException {
		return workbook.getSheetNames();
	}

	@Override
	public boolean isLineValid(int sheetIndex) throws IOException {
		boolean sheetFound = false;
		// Only the upper bound is checked; a negative index is not caught here.
		if (sheetIndex < workbook.getSheetCount()) {
			sheetFound = true;
			if (recordStreams[sheetIndex] == null) {
				openSheetStream(sheetIndex); // lazy stream start
			} else {
				currentRangeIterator = sheetRangeIterators.get(sheetIndex);
			}
			// The current sheet is switched only when the index is in range, so a bad index leaves
			// the previous sheet active.
			currentSheet = sheetIndex;
		}
		return sheetFound;
	}
	
	public Row getSelectionModel() {
		// Calling this before isLineValid has picked a sheet uses index -1.
		if (sheetFinished[currentSheet] && pendingRow[currentSheet] == null) { // sheet already done
			return null;
		}
		
		rowCounters[currentSheet]++;
		
		// A row read ahead is held until the counter reaches its index; every call before that
		// returns an empty row, so callers see one Row per index with no gaps. Example: counter at
		// 2, pending row 5, calls for 3 and 4 give empty rows, the call for 5 gives the pending
		// row.
		if (pendingRow[currentSheet] != null) { // some row read ahead in a previous call is still waiting
			if (rowCounters[currentSheet] == pendingRow[currentSheet].getRowIndex()) { // already index at correct row nubmer => use it
				Row r = pendingRow[currentSheet];
				pendingRow[currentSheet] = null;
				return r;
			}
			Row emptyRow = new Row();
			emptyRow.setRowIndex(rowCounters[currentSheet]);
			return emptyRow; // just return empty row
		}
		
		Row row = readRow();
		
		// readRow skips rows with no cell records, so a returned row can be ahead of the counter;
		// it is parked and an empty row stands in for the current index.
		if (row != null && row.getRowIndex() > rowCounters[currentSheet]) {
			pendingRow[currentSheet] = row;
			Row emptyRow = new Row();
			emptyRow.setRowIndex(rowCounters[currentSheet]);
			return emptyRow;
		}
		
		return row;
	}
	
	@Override
	public void refresh() throws IOException {
		// The password key is cleared before closing the streams so a later open does not pick up
		// this file's password.
		Biff8EncryptionKey.setCurrentUserPassword(null);
		
		// Only streams that were opened lazily are closed; sheets never shown are still null.
		for (InputStream dis : inputStreams) { // in case of some trouble in closing DocumentStream from fileSystem, close data streams
			if (dis != null) { // streams may be null according to how many sheets are in XLS file
				dis.close();
			}
		}
		
		fileSystem.close();
	}

	public CellPosition getMergeCell(int row, int column) {
		if (nextMergeRange[currentSheet] != null && row == nextMergeRange[currentSheet].getFirstRow() && column == nextMergeRange[currentSheet].getFirstColumn()) {
			// The merge end is relative to the cell: a range from (2,1) to (4,3) gives (2,2).
			CellPosition mergeEnd = new CellPosition(
					nextMergeRange[currentSheet].getLastRow() - row,
					nextMergeRange[currentSheet].getLastColumn() - column);
			// After a match the iterator moves on; a range whose top-left cell is never read stops
			// all later ranges from matching.
			nextMergeRange[currentSheet] = currentRangeIterator.hasNext() ? currentRangeIterator.next() : null;
			return mergeEnd;
		} else {
			return null;
		}
	}
	
	private String formatCellValue(double cellValue, XlsCellStyle style) {
		return valueFormatter.formatRawCellContents(cellValue, style.getDataFormat(), style.getDataFormatString(), null);
	}
	
	/**
	 * Reads the cells of the next non-empty row of the current sheet.
	 * @return the row, or null when the sheet has ended
	 */
	private Row readRow() {
		int rowNumber = -1;
		int colIdx = 0;
		Record record = pendingRecord[currentSheet];
		pendingRecord[currentSheet] = null;
		
		Cell cell = null;
		double cellValue = 0;
		String value = null;
		Row row = new Row();
		
		SSTRecord sst = workbook.getSharedStringTable();
		XlsCellStyle style = null;
		
		while (true) {
			if (record instanceof CellRecord) {
				rowNumber = ((CellRecord) record).getRow();
				row.setRowIndex(rowNumber);
				break;
			}
			if (record instanceof BlankRecord || record instanceof MulBlankRecord) {
				rowNumber = record instanceof BlankRecord ? ((BlankRecord) record).getRow() : ((MulBlankRecord) record).getRow();
				row.setRowIndex(rowNumber);
				break;
			}
			if (record != null && record.getSid() == LabelRecord.sid) { // difference because of different inheritance of LabelRecord class and due to possibility to move of formula from previous sheet => before it any other StringRecord-inherited record could be read here
				rowNumber = ((LabelRecord) record).getRow();
				// A cell record whose row is above rowNumber ends the row and is kept in
				// pendingRecord, so the next readRow call starts with it instead of losing it.
				row.setRowIndex(rowNumber);
				break;
			}
			
			// Records that are not cells, such as row or sheet setup records, are skipped until
			// the first cell record of a row or the end of the sheet.
			record = recordStreams[currentSheet].nextRecord();
			// Once a sheet reaches EOF, later calls to getSelectionModel return null without
			// reading the stream again.
			if (record.getSid() == EOFRecord.sid) { // end of sheet
				sheetFinished[currentSheet] = true;
				return null;
			}
		}
		
		boolean endRow = false;
		String formattedValue = null;
		
		while (!endRow && !sheetFinished[currentSheet]) {
			cell = new Cell();
			value = null;
			switch (record.getSid()) {
			case BlankRecord.sid:
				BlankRecord blank = (BlankRecord) record;
				if (blank.getRow() > rowNumber) { // next row came already = current row is finished
					endRow = true;
					pendingRecord[currentSheet] = record;
					break;
				}
				// Gaps between columns are filled with blank cells so the row always holds one
				// cell per column from 0; colIdx then moves by the number of cells added.
				colIdx += fillEmptyCells(rowNumber, colIdx, blank.getColumn(), row);
				cell.setCellType(3); // blank
				
				style = workbook.getCellStyle(blank.getXFIndex());
				cell.setStyle(style);
				row.addCell(cell); // put stub for actual value
				
				cell.setPosition(new CellPosition(rowNumber, colIdx));
				cell.setMergeEnd(getMergeCell(rowNumber, colIdx));
				
				colIdx++;
				break;
			case MulBlankRecord.sid:
				MulBlankRecord mulBlank = (MulBlankRecord) record;
				if (mulBlank.getRow() > rowNumber) { // next row came already = current row is finished
					endRow = true;
					pendingRecord[currentSheet] = record;
					break;
				}
				colIdx += fillEmptyCells(rowNumber, colIdx, mulBlank.getFirstColumn(), row);
				
				for (int i = 0; i < mulBlank.getNumColumns(); i++) {
					cell.setCellType(3); // blank
					
					style = workbook.getCellStyle(mulBlank.getXFAt(i));
					cell.setStyle(style);
					
					row.addCell(cell); // put stub for actual value
					
					cell.setPosition(new CellPosition(rowNumber, colIdx));
					cell.setMergeEnd(getMergeCell(rowNumber, colIdx));
					
					colIdx++;
					cell = new Cell();
				}
				break;
				
			case NumberRecord.sid:
				NumberRecord numberRec = (NumberRecord) record;
				if (numberRec.getRow() > rowNumber) {
					endRow = true;
					pendingRecord[currentSheet] = record;
					break;
				}
				colIdx += fillEmptyCells(rowNumber, colIdx, numberRec.getColumn(), row);
				cell.setCellType(0); // numeric
				cellValue = numberRec.getValue();
				cell.setValue(String.valueOf(cellValue));
				
				style = workbook.getCellStyle(numberRec.getXFIndex());
				cell.setStyle(style);
				
				cell.setFont(style.getFont());
				
				cell.setFormattedValue(formatCellValue(cellValue, style));
				
				row.addCell(cell);
				
				cell.setPosition(new CellPosition(rowNumber, colIdx));
				cell.setMergeEnd(getMergeCell(rowNumber, colIdx));
				colIdx++;
				
				break;
			case LabelSSTRecord.sid:
				LabelSSTRecord labelRec = (LabelSSTRecord) record;
				if (labelRec.getRow() > rowNumber) {
					endRow = true;
					pendingRecord[currentSheet] = record;
					break;
				}
				colIdx += fillEmptyCells(rowNumber, colIdx, labelRec.getColumn(), row);
				value = sst.getString(labelRec.getSSTIndex()).getString();
				cell.setCellType(1); // string
				cell.setValue(value);
				cell.setFormattedValue(value);
				
				style = workbook.getCellStyle(labelRec.getXFIndex());
				cell.setStyle(style);
				
				cell.setFont(style.getFont());
				
				row.addCell(cell); // put stub for actual value
				
				cell.setPosition(new CellPosition(rowNumber, colIdx));
				cell.setMergeEnd(getMergeCell(rowNumber, colIdx));
				
				colIdx++;
				break;
			case LabelRecord.sid:
				LabelRecord label = (LabelRecord) record;
				if (label.getRow() > rowNumber) {
					endRow = true;
					pendingRecord[currentSheet] = record;
					break;
				}
				colIdx += fillEmptyCells(rowNumber, colIdx, label.getColumn(), row);
				value = label.getValue();
				cell.setCellType(1); // string
				cell.setValue(value);
				cell.setFormattedValue(value);
				
				style = workbook.getCellStyle(label.getXFIndex());
				cell.setStyle(style);
				
				cell.setFont(style.getFont());
				
				cell.setPosition(new CellPosition(rowNumber, colIdx));
				cell.setMergeEnd(getMergeCell(rowNumber, colIdx));
				
				colIdx++;
				row.addCell(cell); // put stub for actual value
				break;
				
			case BoolErrRecord.sid:			
				BoolErrRecord boolErrRec = (BoolErrRecord) record;
				if (boolErrRec.getRow() > rowNumber) {
					endRow = true;
					pendingRecord[currentSheet] = record;
					break;
				}
				colIdx += fillEmptyCells(rowNumber, colIdx, boolErrRec.getColumn(), row);
				
				if (boolErrRec.isBoolean()) {
					cell.setCellType(4); // boolean
					value = String.valueOf(boolErrRec.getBooleanValue());
				} else {
					cell.setCellType(5); // error
					value = String.valueOf(boolErrRec.getErrorValue());
				}
				
				cell.setValue(value);
				cell.setFormattedValue(value);
				
				// The style is looked up but not set on boolean and error cells.
				style = workbook.getCellStyle(boolErrRec.getXFIndex());
				
				row.addCell(cell); // put stub for actual value
				
				cell.setPosition(new CellPosition(rowNumber, colIdx));
				cell.setMergeEnd(getMergeCell(rowNumber, colIdx));
				
				colIdx++;							
				break;
				
			case FormulaRecord.sid: // FORMULA; this is contained in list of records when DOM is built; contains some formula result value
				FormulaRecord formulaRec = (FormulaRecord) record;
				if (formulaRec.getRow() > rowNumber) {
					endRow = true;
					pendingRecord[currentSheet] = record;
					break;
				}
				colIdx += fillEmptyCells(rowNumber, colIdx, formulaRec.getColumn(), row);
				cell.setCellType(2); // formula
				
				style = workbook.getCellStyle(formulaRec.getXFIndex());
				cell.setStyle(style);
				
				cell.setFont(style.getFont());
				
				switch (formulaRec.getCachedResultType()) {
				
				case 0: // result type double (numeric)
					cell.setCachedResultType(0);
					cellValue = formulaRec.getValue();
					value = String.valueOf(cellValue);
					formattedValue = formatCellValue(cellValue, style);
					break;
				case 1: // result type string
					cell.setCachedResultType(1);
					// A non-empty string formula result is kept in a separate record following the
					// formula, so it has to be read here before the main loop moves on.
					value = "";
					if (formulaRec.hasCachedResultString()) {
						Record next = recordStreams[currentSheet].nextRecord();
						while (next != null && !(next instanceof StringRecord)) {
							next = recordStreams[currentSheet].nextRecord();
						}
						value = ((StringRecord) next).getString();
					}
					formattedValue = value;
					break;
				case 4: // result type boolean
					cell.setCachedResultType(4);
					value = String.valueOf(formulaRec.getCachedBooleanValue());
					formattedValue = String.valueOf(formulaRec.getCachedBooleanValue());
					break;
				case 5: // result type ERROR
					cell.setCachedResultType(5);
					value = String.valueOf(formulaRec.getCachedErrorValue());
					formattedValue = String.valueOf(formulaRec.getCachedErrorValue());
					break;
				case 3: // result type BLANK
					cell.setCachedResultType(3);
					value = "";
					formattedValue = "";
					break;
				}
				
				cell.setValue(value);
				cell.setFormattedValue(formattedValue);
				row.addCell(cell); // put stub for actual value
				
				cell.setPosition(new CellPosition(rowNumber, colIdx));
				cell.setMergeEnd(getMergeCell(rowNumber, colIdx));
				
				colIdx++;
				break;
			case EOFRecord.sid:
				sheetFinished[currentSheet] = true;
				break;
			}
			
			// When the row ends, the stream stays where it is, because the record that ended it is
			// already in pendingRecord.
			if (!endRow) {
				record = recordStreams[currentSheet].nextRecord();
			}
		}
		return row;
	}
	
	private int fillEmptyCells(int rowNumber, int colExpected, int colNext, Row row) {
		int emptyCells = 0;
		
		// If the next column is not beyond colExpected, the difference is zero or negative and no
		// cells are added.
		int colDiff = colNext - colExpected;
		
		while (colDiff-- > 0) {
			Cell cell = new Cell();
			cell.setCellType(3); // blank
			cell.setPosition(new CellPosition(rowNumber, colExpected++));
			row.addCell(cell);
			
			emptyCells++;
		}
		
		return emptyCells;
	}

	@Override
	public String getText() {
		// Null is returned until a sheet has been picked.
		return currentSheet > -1 ? workbook.getSheetNames().get(currentSheet) : null;
	}

}
