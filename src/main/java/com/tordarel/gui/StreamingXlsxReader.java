/*
 * Streams an .xlsx workbook one sheet row at a time, replaying StAX pull events as SAX-style
 * callbacks into XSSFSheetXMLHandler, which feeds a RowCollector that builds styled Cell rows. A
 * caller opens a package, selects a sheet with isLineValid, then calls getSelectionModel
 * repeatedly until it returns null, and finally calls refresh to close everything. Each selected
 * sheet keeps its own parser, handler and collector in sheetStates, so switching sheets resumes
 * where reading stopped instead of reparsing. Before a sheet's rows are parsed, a second pass over
 * the same sheet part collects merged regions under a progress dialog.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.viewer.Cell;
import com.tordarel.gui.editors.spreadsheet.viewer.CellPosition;
import com.tordarel.gui.editors.spreadsheet.viewer.Row;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.spreadsheet.CellValueFormatter;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.aldetec.util.spreadsheet.XSSFSheetXMLHandler;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTXf;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An implementation of {@link SpreadsheetViewerAccess} that processes data
 * incrementally using streaming approach, instead of processing the whole file
 * immediately after opening. The reading of particular rows is delegated to
 * {@link XSSFSheetXMLHandler}.
 */
public class StreamingXlsxReader implements SpreadsheetViewerAccess {
	
	/**
	 * Cap on non-empty cells the merged-cell scan will count before it gives up and discards all
	 * merged regions.
	 */
	private static final int MAX_MERGE_CELLS = 10000;
	
	private OPCPackage opcPackage;
	private XSSFReader xssfReader;
	private InputStream sheetStream;
	/**
	 * Index of the selected sheet; -1 before any selection and after a failed one.
	 */
	private int sheetIndex = -1;
	private String sheetName;
	/**
	 * Set when the selected sheet has no more rows, so getSelectionModel returns null without
	 * touching the parser.
	 */
	private boolean finished;
	private Map<Integer, SheetState> sheetStates;
	private RowCollector rowHandler;
	private XSSFSheetXMLHandler xssfHandler;
	private XMLStreamReader staxReader;
	/**
	 * A row already parsed but held back while the empty rows that precede it are returned one by
	 * one.
	 */
	private Row pendingRow = null;
	private ReadOnlySharedStringsTable sharedStrings;
	private StylesTable stylesTable;
	private XMLInputFactory xmlFactory = createXmlFactory();
	private boolean closed;
	
	/**
	 * Shared marker for a fully read sheet; because every finished sheet maps to this one object,
	 * isLineValid never stores a pending row in it.
	 */
	private static final SheetState EMPTY_STATE = new SheetState(null, null, null, null); 

	/**
	 * One factory serves both the merged-cell scan and the row parser of every sheet.
	 */
	private static XMLInputFactory createXmlFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// sheet parts never need DTDs or external entities
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * The file is opened read-only; either open variant must run before any other method, since it
	 * creates sheetStates.
	 */
	public void open(String fileURL) throws InvalidFormatException, IOException {
		opcPackage = OPCPackage.open(fileURL, PackageAccess.READ);
		initFromPackage(opcPackage);
	}
	
	public void open(InputStream inputStream) throws InvalidFormatException, IOException {
		opcPackage = OPCPackage.open(inputStream);
		initFromPackage(opcPackage);
	}
	
	/**
	 * Wraps OpenXML4J and SAX failures in IOException, and starts each opened package with an
	 * empty sheet cache.
	 */
	private void initFromPackage(OPCPackage opcPackage) throws IOException {
		try {
			xssfReader = new XSSFReader(opcPackage);
			stylesTable = xssfReader.getStylesTable();
		} catch (OpenXML4JException e) {
			throw new IOException(e);
		}
		this.sheetStates = new HashMap<Integer, StreamingXlsxReader.SheetState>();
		try {
			this.sharedStrings = new ReadOnlySharedStringsTable(opcPackage);
		} catch (SAXException e) {
			throw new IOException("Could not read shared strings table", e);
		}
	}

	/**
	 * Each call yields a fresh iterator positioned before the first sheet, so callers can walk
	 * sheets independently of the current selection.
	 */
	private XSSFReader.SheetIterator sheetIterator() throws IOException {
		try {
			return (XSSFReader.SheetIterator) xssfReader.getSheetsData();
		} catch (InvalidFormatException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns the workbook's sheet names in iterator order, without changing the selected sheet.
	 */
	@Override
	public List<String> getErrorLines() throws IOException {
		XSSFReader.SheetIterator it = sheetIterator();
		List<String> sheetNames = new ArrayList<String>();
    	while (it.hasNext()) {
    		it.next();
    		sheetNames.add(it.getSheetName());
    	}
    	return sheetNames;
	}
	
	/**
	 * Selects a sheet and returns whether it exists; a negative index skips the loop and also
	 * returns false.
	 */
	public boolean isLineValid(int sheetIndex) throws IOException {
		// The outgoing sheet's held-back row is saved so switching back does not lose it.
		SheetState prev = sheetStates.get(this.sheetIndex);
		if (prev != null && prev != EMPTY_STATE) {
			prev.pendingRow = pendingRow;
		}
		pendingRow = null;
		this.sheetIndex = sheetIndex;
		finished = false;
		SheetState sri = sheetStates.get(sheetIndex);
		// A sheet already read to the end is selected as finished, so the next getSelectionModel
		// returns null.
		if (sri == EMPTY_STATE) {
			finished = true;
			return true;
		}
		else if (sri != null) {
			rowHandler = sri.rowHandler;
			staxReader = sri.staxParser;
			xssfHandler = sri.xssfHandler;
			sheetName = sri.sheetName;
			pendingRow = sri.pendingRow;
			return true;
		}
		else {
			// First visit: walk a fresh iterator up to the requested index, returning false if the
			// workbook has fewer sheets.
			XSSFReader.SheetIterator it = sheetIterator();
			for (int i = 0; i <= sheetIndex; i++) {
				if (!it.hasNext()) {
					this.sheetIndex = -1;
					return false;
				}
				InputStream is = it.next();
				if (i == sheetIndex) {
					this.sheetStream = is;
					sheetName = it.getSheetName();
					// A second stream of the same sheet part is scanned for merged regions,
					// leaving sheetStream at its start for row parsing.
					InputStream is_mr = it.getSheetPart().getInputStream();
					try {
						Map<CellPosition, CellPosition> mergedRegions = readMergedRegions(is_mr);
						is_mr.close();
						initParsers(mergedRegions);
					} catch (Exception e) {
						throw new IOException(e);
					}
					// The collector inside the cached state carries the row count, so a resumed
					// sheet continues numbering where it stopped.
					sheetStates.put(sheetIndex, new SheetState(rowHandler, xssfHandler, staxReader, sheetName));
					return true;
				}
			}
			this.sheetIndex = -1;
			return false;
		}
	}
	
	/**
	 * Returns the selected sheet index, not a count of lines.
	 */
	public int getLineCount() {
		return sheetIndex;
	}
	
	/**
	 * Must run on the SWT UI thread, since it uses Display.getCurrent(); with no active shell it
	 * returns an empty map without reading the stream.
	 */
	private Map<CellPosition, CellPosition> readMergedRegions(InputStream is) throws XMLStreamException {
		Map<CellPosition, CellPosition> mergedRegions = new HashMap<CellPosition, CellPosition>();
		
		Shell shell = Display.getCurrent().getActiveShell();
		if(shell != null) {
			ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
			try {
				MergedCellsLoader loader = new MergedCellsLoader(is, xmlFactory, mergedRegions);
	    		
	    		// Forks the scan to a worker thread with cancel enabled and blocks until it ends,
	    		// so the map is complete when returned.
	    		progressDialog.run(true, true, loader);
			} catch (InterruptedException e) {
				MessageDialog.openInformation(shell, "Parsing error", "Failed to load information about merged cells.\n\nCause:\n"+e.getCause());
			} catch (InvocationTargetException e) {
				// A parse failure during the scan discards any regions collected so far.
				mergedRegions.clear();
			}
		}
		
		return mergedRegions;
	}
	
	/**
	 * Builds the chain for the selected sheet: StAX reader over sheetStream, then the XSSF
	 * handler, then the row collector that receives its callbacks.
	 */
	private void initParsers(Map<CellPosition, CellPosition> mergedRegions) throws XMLStreamException, IOException, SAXException {
		rowHandler = new RowCollector(stylesTable, mergedRegions);
		xssfHandler = new XSSFSheetXMLHandler(sharedStrings, rowHandler);
		staxReader = xmlFactory.createXMLStreamReader(sheetStream);
	}
	
	/**
	 * Returns the next row of the selected sheet, or null at its end. Missing rows come back as
	 * empty Rows, because getRowsEnded always equals the index of the next row to deliver.
	 */
	@Override
	public Row getSelectionModel() {
		if (finished) {
			return null;
		}
		else {
			int rowsRead = rowHandler.getRowsEnded();
			if (pendingRow != null) {
				// The held-back row is returned once the count reaches its index; endRow then
				// moves the count past it.
				if (pendingRow.getRowIndex() == rowsRead) {
					Row row = pendingRow;
					pendingRow = null;
					rowHandler.endRow();
					return row;
				}
				else {
					// Otherwise an empty row is synthesized at the current index, and the final
					// return hands back this new row.
					rowHandler.startRow(rowsRead);
					rowHandler.endRow();
				}
			}
			else {
				try {
					// Pulls one event at a time until the collector reports another ended row.
					while (rowHandler.getRowsEnded() == rowsRead) {
						if (!processEvent(staxReader, xssfHandler)) {
							finished = true;
							closeParser(rowHandler, xssfHandler, staxReader);
							// Closes the parser and marks the sheet read, so a later selection of
							// it takes the finished path.
							sheetStates.put(sheetIndex, EMPTY_STATE);
							return null;
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// True when the ended row's number is at least the new count, meaning rows were
				// skipped. Example: after row 0, the file's next row 3 ends with count 2, so 3-2=1
				// > -1, row 3 is held back and an empty row 1 is returned; the next call
				// synthesizes row 2, and the one after returns row 3.
				if (rowHandler.getRowNum() - rowHandler.getRowsEnded() > -1) {
					pendingRow = rowHandler.getCurrentRow();
					Row firstEmpty = new Row();
					firstEmpty.setRowIndex(rowsRead);
					return firstEmpty;
				}
			}
			return rowHandler.getCurrentRow();
		}
	}
	
	/**
	 * Closes each cached sheet parser, the last opened sheet stream and the package; the closed
	 * flag makes repeated calls do nothing.
	 */
	@Override
	public void refresh() throws IOException {
		if (!closed) {
			closed = true;
			for (Map.Entry<Integer, SheetState> entry : sheetStates.entrySet()) {
				SheetState sri = entry.getValue();
				closeSheet(sri);
			}
			try {
				if (sheetStream != null) {
					sheetStream.close();
				}
			} catch (IOException e) {
			}
			// Reached even when closing the stream fails, because that IOException is swallowed
			// above.
			opcPackage.close();
		}
	}
	
	private void closeSheet(SheetState sri) {
		closeParser(sri.rowHandler, sri.xssfHandler, sri.staxParser);
	}
	
	/**
	 * Only the StAX reader is closed; EMPTY_STATE holds null, so it is skipped, and a failure is
	 * logged as a warning instead of stopping the close loop.
	 */
	private void closeParser(RowCollector sheetHandler, XSSFSheetXMLHandler xssfHandler, XMLStreamReader staxParser) {
		try {
			if (staxParser != null) {
				staxParser.close();
			}
		} catch (XMLStreamException e) {
			GuiPlugin.getDefault().getLog().log(new Status(IStatus.WARNING, GuiPlugin.getID(), "Failed to close StAX parser", e));
		}
	}
	
	/**
	 * Collects the cells of the row currently being parsed.
	 */
	private static class RowCollector implements XSSFSheetXMLHandler.SheetContentsHandler {
		
		/**
		 * Row number last passed to startRow; -1 before the first row.
		 */
		private int currentRowNum;
		/**
		 * Rows delivered so far, counting parsed rows and synthesized empty ones alike.
		 */
		private int rowsEnded;
		private Row currentRow;
		
		private StylesTable stylesTable;
		private Map<CellPosition, CellPosition> mergedRegions;
		private CellValueFormatter formatter;
		
	    public RowCollector(StylesTable stylesTable, Map<CellPosition, CellPosition> mergedRegions) {
	        this.stylesTable = stylesTable;
	        this.mergedRegions = mergedRegions;
	        this.formatter = new CellValueFormatter();
	        this.currentRowNum = -1;
	        rowsEnded = 0;
	    }
	    
	    @Override
	    public void startRow(int rowNum) {
	        this.currentRowNum = rowNum;
	        currentRow = new Row();
	        currentRow.setRowIndex(rowNum);
	    }
	    
	    @Override
	    public void endRow() {
	    	rowsEnded++;
	    }
	    
	    /**
	     * The parent style xf id is -1 when the workbook has no cell style xfs, 0 when it has
	     * some, and the xf's own xfId when that is positive, e.g. xfId 3 gives 3.
	     */
	    private XSSFCellStyle getCellStyle(int styleIndex) {
		    final CTXf xfs = stylesTable.getCellXfAt(styleIndex);
		    int styleXfId = -1; //no style index
		    if ((stylesTable._getStyleXfsSize()) > 0) {
		    	styleXfId = 0;
		    }
		    if (xfs.getXfId() > 0) {
		        styleXfId = (int) xfs.getXfId();
		    }
		    return new XSSFCellStyle(styleIndex, styleXfId, stylesTable, stylesTable.getTheme());
	    }
	    
	    @Override
	    public void cell(String cellReference, int cellType, int formulaType, String value, int styleIndex) {
	        // Placeholder cells of type 3 pad the row so each cell's list position matches its
	        // column; a column at or below the current size gets no padding.
	        int col = SpreadsheetUtils.getColumnIndex(cellReference);
	        // pad skipped columns with placeholder cells
	        while (currentRow.getCellCount() < col) {
	        	Cell cell = new Cell();
	        	cell.setType(3);
	        	currentRow.addCell(cell);
	        }
	        CellPosition coordinates = new CellPosition(currentRow.getRowIndex(), col);
	        
	        // Present only for the top-left cell of a merged region; the value holds the region's
	        // row and column extents.
	        CellPosition mergeOffset = mergedRegions.get(coordinates);
	        final XSSFCellStyle style = getCellStyle(styleIndex);
			Cell cell = new Cell();
			cell.setRawValue(value); //raw value
			cell.setPosition(coordinates);
			cell.setMergeOffset(mergeOffset);
			// Formatting is applied only with a style and cell type 0, or type 2 with formula type
			// 0; every other case keeps the raw text.
			cell.setFormattedValue(cellType != 0 && (cellType != 2 || formulaType != 0) || style == null ? value : formatValue(value, style)); //formatted value if possible
			cell.setType(cellType);
			if (style != null) {
				cell.setStyle(style);
				cell.setFont(stylesTable.getFontAt(style.getFontIndex()));
			}
			currentRow.addCell(cell);
	    }
	    
	    /**
	     * The raw text must parse as a double, otherwise a NumberFormatException is thrown.
	     */
	    private String formatValue(String rawValue, XSSFCellStyle style) {
	        return formatter.formatRawCellContents(Double.parseDouble(rawValue), style.getDataFormat(), style.getDataFormatString(), null);
	    }
	    
	    @Override
	    public void headerFooter(String text, boolean isHeader, String tagName) {
	    }
	    
	    public int getRowsEnded() {
	    	return rowsEnded;
	    }
	    
	    public int getRowNum() {
	    	return currentRowNum;
	    }
	    
	    public Row getCurrentRow() {
	    	return currentRow;
	    }
	}

	/**
	 * One iteration of parser logic
	 * 
	 * @param staxParser
	 * @param contentHandler
	 * @return true if processing should continue, false if staxParser has reached end of document
	 * @throws XMLStreamException
	 * @throws SAXException
	 */
	private static boolean processEvent(XMLStreamReader staxParser, XSSFSheetXMLHandler contentHandler) throws XMLStreamException, SAXException {
		// Advances exactly one event; only start, characters, end and end-document events reach
		// the handler, all others are skipped.
		staxParser.next();
		switch (staxParser.getEventType()) {
		case XMLStreamConstants.START_ELEMENT:
			final AttributesImpl attrs = new AttributesImpl();
			for (int i = 0; i < staxParser.getAttributeCount(); i++) {
				attrs.addAttribute(staxParser.getAttributeNamespace(i),
						staxParser.getAttributeLocalName(i),
						qualifiedName(staxParser.getAttributeName(i)),
						staxParser.getAttributeType(i),
						staxParser.getAttributeValue(i));
			}
			contentHandler.startElement(staxParser.getNamespaceURI(),
					staxParser.getLocalName(),
					qualifiedName(staxParser.getName()),
					attrs);
			break;
		case XMLStreamConstants.CHARACTERS:
			contentHandler.characters(staxParser.getTextCharacters(),
					staxParser.getTextStart(),
					staxParser.getTextLength());
			break;
		case XMLStreamConstants.END_ELEMENT:
			contentHandler.endElement(staxParser.getNamespaceURI(),
					staxParser.getLocalName(),
					qualifiedName(staxParser.getName()));
			break;
		// Returning false here stops the caller before next() could be called past the document
		// end.
		case XMLStreamConstants.END_DOCUMENT:
			contentHandler.endDocument();
			return false;
		}
		return true;
	}
	
	/*
	 * Builds the qualified name of an XML tag or attribute: "prefix:localPart",
	 * or only the local part when the prefix is empty.
	 */
	private static String qualifiedName(QName qName) {
		String prefix = qName.getPrefix();
		return prefix.isEmpty() ? qName.getLocalPart() : prefix + ":" + qName.getLocalPart();
	}
	
	/**
	 * Per-sheet parser objects kept so a sheet can be resumed after switching to another one.
	 */
	private static class SheetState {

		public final RowCollector rowHandler;
		public final XSSFSheetXMLHandler xssfHandler;
		public final XMLStreamReader staxParser;
		public final String sheetName;
		/**
		 * Mutable, unlike the other fields, because it is updated each time the sheet is left.
		 */
		public Row pendingRow;
		
		public SheetState(RowCollector sheetHandler, XSSFSheetXMLHandler xssfHandler, XMLStreamReader staxParser, String sheetName) {
			this.rowHandler = sheetHandler;
			this.xssfHandler = xssfHandler;
			this.staxParser = staxParser;
			this.sheetName = sheetName;
		}

	}

	/**
	 * Returns the sheet name recorded by isLineValid.
	 */
	public String getText() {
		return sheetName;
	}
	
	/**
	 * Loads information about merged cells from .xlsx file, without parsing the entire document.
	 */
	private static class MergedCellsLoader implements IRunnableWithProgress {

		private InputStream inputStream;
		private XMLInputFactory xmlFactory;
		private Map<CellPosition, CellPosition> mergedRegions;
		
		public MergedCellsLoader(InputStream is, XMLInputFactory xmlFactory, Map<CellPosition, CellPosition> mergedRegions) {
			this.inputStream = is;
			this.xmlFactory = xmlFactory;
			this.mergedRegions = mergedRegions;
		}
		
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			// Scans the sheet part, mapping each merged region's top-left cell to its extents, and
			// stops early on cancel or at MAX_MERGE_CELLS cells.
			monitor.beginTask("Loading information about merged cells...", IProgressMonitor.UNKNOWN);
    		try {
	    		final XMLStreamReader xmlReader = xmlFactory.createXMLStreamReader(inputStream);
	    		final Pattern columnPattern = Pattern.compile("[a-zA-Z]+");
	    		final Pattern rowPattern = Pattern.compile("\\d+");
	    		int cellsRead = 0;
	    		while (xmlReader.hasNext() && cellsRead < MAX_MERGE_CELLS && !monitor.isCanceled()) {
	    			if (xmlReader.next() == XMLStreamConstants.START_ELEMENT) {
	    				if ("c".equals(xmlReader.getName().getLocalPart())) {
	    					cellsRead++; //nonempty cell read
	    				} else if ("mergeCell".equals(xmlReader.getName().getLocalPart())) {
	    					// Reads the element's first attribute as the range reference.
	    					String mergeCoordStr = xmlReader.getAttributeValue(0);
	    					CellPosition[] mergeCoordinates = parseMergeRange(rowPattern, columnPattern, mergeCoordStr);
		    				this.mergedRegions.put(mergeCoordinates[0], mergeCoordinates[1]);
	    				}
	    			}
	    		}
	    		// Reaching the cap means the scan stopped early, so the partial map is cleared and
	    		// the sheet is shown without merges.
	    		if (cellsRead >= MAX_MERGE_CELLS) {
	    			this.mergedRegions.clear(); //too many nonempty cells, the sheet probably is not simple enough: disable merged cells
	    		}
    		} catch (XMLStreamException e) {
    			throw new InvocationTargetException(e);
    		} finally {
    			monitor.done();
    		}
		}
		
		/**
		 * Expects a two-cell range such as "B2:D5"; rows become zero-based, giving startRow 1 and
		 * rowOffset 5-1-1 = 3.
		 */
		private CellPosition[] parseMergeRange(Pattern rowPattern, Pattern columnPattern, String coordStr) {
			Matcher matcher = rowPattern.matcher(coordStr);
			matcher.find();
			int startRow = Integer.parseInt(matcher.group()) - 1;
			matcher.find();
			int rowOffset = Integer.parseInt(matcher.group()) - startRow - 1;
			
			matcher = columnPattern.matcher(coordStr);
			matcher.find();
			int startCol = SpreadsheetUtils.getColumnIndex(matcher.group());
			matcher.find();
			// The column extent is the difference between the two column indices from
			// SpreadsheetUtils.
			int colOffset = SpreadsheetUtils.getColumnIndex(matcher.group()) - startCol;
			
			return new CellPosition[] {
					new CellPosition(startRow, startCol),
					new CellPosition(rowOffset, colOffset)
					};
		}
		
	}

}
