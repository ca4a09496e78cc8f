/*
 * Builds an HTML report of how spreadsheet cells map to record fields and shows it in an embedded
 * browser. createControl must run first: it creates the browser, or a read-only text widget if the
 * browser cannot be created, and buildSummary writes to whichever one exists. buildSummary
 * assembles the general settings, a per-field table from the resolver's metadata, and each
 * anchored cell in reading order. It then adds the whole-row and whole-column mappings, whose
 * field lists are scanned up to the last resolved cell of each row. Names, values and comments
 * written through the entry helpers are escaped first.
 */
package com.tordarel.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.Orientation;
import com.tordarel.gui.editors.spreadsheet.validation.ValidationMessages;
import com.tordarel.gui.editors.spreadsheet.validation.ValidationMessagesProvider;
import com.tordarel.gui.editors.spreadsheet.viewer.Cell;
import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer;
import com.tordarel.gui.model.GraphMetadata;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataFieldFormatType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

public class SpreadsheetMappingSummary {

	private Composite container;
	/**
	 * After createControl only one of browser and fallbackText is non-null, and buildSummary tests
	 * browser to choose between them.
	 */
	private Browser browser;
	private Text fallbackText;
	
	private TabSpreadsheetViewer viewer;
	private SpreadsheetMapping mapping;
	private MappingSheet cellsMapping;
	private MappingResolver mappingResolver;
	private ValidationMessagesProvider validationMessages;
	
	
	/**
	 * Separates the cell references that describeCellRange lists.
	 */
	private final static String valueSeparator = ",";
	/**
	 * When the record limit is at most this value, describeCellRange lists every record's cell.
	 * Otherwise it lists defaultItemCount cells followed by an ellipsis.
	 */
	private final static int maxListedItems = 6;
	private final static int defaultItemCount = 3;
	/**
	 * Three non-breaking spaces placed before sub-entries so they sit indented under their
	 * heading.
	 */
	private static String indent = "&nbsp;&nbsp;&nbsp;";
	
	/**
	 * Orders row or column mappings by their index, ascending.
	 */
	private final static Comparator<Entry<Integer, MappingProperties>> rowComparator = new Comparator<Entry<Integer, MappingProperties>>() {

		@Override
		public int compare(Entry<Integer, MappingProperties> o1, Entry<Integer, MappingProperties> o2) {						
			return o1.getKey() - o2.getKey();
		}
	};
	
	/**
	 * Sorts by y first, then by x, which gives reading order: Point(2, 0) comes before Point(0,
	 * 1).
	 */
	private final static Comparator<Entry<Point, ?>> positionComparator = new Comparator<Entry<Point, ?>>() {

		@Override
		public int compare(Entry<Point, ?> o1, Entry<Point, ?> o2) {
			Point c1 = o1.getKey();
			Point c2 = o2.getKey();
			int yDiff = c1.y - c2.y;
			return yDiff != 0 ? yDiff : c1.x - c2.x;
		}
	};
	
	
	public SpreadsheetMappingSummary(TabSpreadsheetViewer viewer, SpreadsheetMapping mapping, MappingSheet cellsMapping, MappingResolver mappingResolver, ValidationMessagesProvider validationMessages) {		
		this.viewer = viewer;
		this.mapping = mapping;
		this.cellsMapping = cellsMapping;
		this.mappingResolver = mappingResolver;
		this.validationMessages = validationMessages;		
	}
	
	/**
	 * Fills the parent. If the SWT Browser cannot be created, an error dialog is shown and a
	 * multi-line read-only Text takes its place; that Text later receives the same markup as plain
	 * text.
	 */
	public Control createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		try {
			browser = new Browser(container, SWT.NONE);
			browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		} catch (SWTError e) {
			MessageDialog.openError(parent.getShell(), "Failed to create preview",
					"Could not create SWT Browser widget for HTML rendering. \nPlease consult software requirements at Eclipse SWT Browser FAQ: http://www.eclipse.org/swt/faq.php" +
							"\n\nCause:\n" + e);
			fallbackText = new Text(container, SWT.MULTI | SWT.READ_ONLY);
			fallbackText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		return container;
	}
	
	/**
	 * Rebuilds the whole document on each call. writeMode selects the direction wording, and it
	 * decides whether the first data cell's type and format are read from the sheet or from the
	 * field's format property. A null graphMetadata produces the "no input/output edge metadata"
	 * message.
	 */
	public void buildSummary(GraphMetadata graphMetadata, boolean writeMode) {
		StringBuilder html = new StringBuilder();
		
		html.append("<html>");
		html.append("<body style=\"font-family:Calibri;\">");
		html.append("<h2>");
		if(writeMode)
			html.append("Clover-to-Spreadsheet");
		else 
			html.append("Spreadsheet-to-Clover");
		html.append(" Mapping Summary");
		html.append("</h2>");
		
		html.append("<p>");
		URL sourceURL = viewer.getInputURL();
		appendEntry(html, "Source URL", sourceURL != null ? sourceURL.toString() : "none");
		String sheetName = viewer.getCurrentSheetName();
		if(sheetName != null)
			appendEntry(html, "Sheet", sheetName);
		else appendEntryWithComment(html, "Sheet", "not available", "Specified sheet does not exist in the source file");
		
		String metadataValue;
		String noMetadataMessage = "no " + (writeMode ? "input" : "output") + " edge metadata selected" ;
		if(graphMetadata != null)
		{
			
			// External metadata is identified by its file URL and internal metadata by its name;
			// the id is appended in parentheses in both cases.
			if(graphMetadata.isExternal())
				metadataValue = graphMetadata.getPropertyValue(GraphMetadata.FILE_URL_PROPERTY).toString();
			else metadataValue = graphMetadata.getPropertyValue(GraphMetadata.NAME_PROPERTY).toString();
					
			metadataValue += " (" + graphMetadata.getId() + ")";
		} else metadataValue = noMetadataMessage;
		
		appendEntry(html, "Mapped metadata", metadataValue);
			
		Orientation orientation = mapping.getOrientation();		
		appendEntryWithComment(html, "Orientation", orientation.toString(), orientation == Orientation.VERTICAL ? "data in columns" : "data in rows");
	
		String comment = "number of " + (orientation == Orientation.VERTICAL ? "rows" : "columns") + " which are used for a single Clover record";
		int step = mapping.getStep();
		appendEntryWithComment(html, (orientation == Orientation.VERTICAL ? "Rows" : "Columns") + " per record", step, comment);
		
		// A null limit is reported as unlimited.
		Integer maxRecords = mapping.getMaxRecords();
		appendEntry(html, "Max number of records", (maxRecords != null) ? maxRecords : "unlimited");		

		html.append("</p>");
		
		appendMetadataOverview(html, noMetadataMessage);
		
		html.append("<h4>Mapped cells</h4>");
		
		// The entries are copied into a local list so they can be sorted without reordering the
		// mapping's own collection.
		List<Entry<Point, MappingProperties>> mappedCells = new ArrayList<Entry<Point,MappingProperties>>(cellsMapping.getCellEntries());
		Collections.sort(mappedCells, positionComparator);
		// The placeholder appears only when there are no single cells and no whole-row or
		// whole-column mappings.
		if(mappedCells.isEmpty() && cellsMapping.getRowEntries().isEmpty() && cellsMapping.getColumnEntries().isEmpty())
			html.append("<p>No cell mapped</p>");
		for(Map.Entry<Point, MappingProperties> mappedCell : mappedCells)
			appendCellMapping(html, mappedCell.getKey(), mappedCell.getValue(), writeMode);
		

		// last resolved column indexed by row number
		if(!(cellsMapping.getRowEntries().isEmpty() && cellsMapping.getColumnEntries().isEmpty())) {	
			// For each row (in orientation terms), holds the furthest column among resolved cells.
			// appendMappedRows uses it as the inclusive end of the field scan.
			Map<Integer, Integer> lastResolvedCell = new HashMap<Integer, Integer>();
			// Example: resolved cells at columns 1, 4 and 2 of row 5 leave lastResolvedCell
			// holding {5=4}.
			for(MappingResolver.CellMappingInfo cellMappingInfo : mappingResolver.getMappings()) {				
				int row = orientation.getRow(cellMappingInfo.getCell());
				int col = orientation.getColumn(cellMappingInfo.getCell());
				
				Integer lastCol = lastResolvedCell.get(row);
				if(lastCol == null || lastCol < col) 
					lastResolvedCell.put(row, col);				
			}			
					
			// Row mappings are rendered in vertical terms and column mappings in horizontal terms,
			// whatever the sheet's own orientation is.
			appendMappedRows(html, cellsMapping.getRowEntries(), lastResolvedCell, Orientation.VERTICAL);
			appendMappedRows(html, cellsMapping.getColumnEntries(), lastResolvedCell, Orientation.HORIZONTAL);
		}
		
		html.append("</body>");
		html.append("</html>");
		
		// Both widgets receive the same markup string.
		if(browser != null)
			browser.setText(html.toString());
		else fallbackText.setText(html.toString());
	}
	

	/**
	 * Renders one paragraph per row or column mapping, in index order. For each one it walks the
	 * cells from the start column up to the last resolved cell of that row, collecting field names
	 * and format-field names.
	 */
	private void appendMappedRows(StringBuilder html, Set<Entry<Integer, MappingProperties>> mapping, Map<Integer, Integer> lastResolvedCell, Orientation orientation) {
		if(mapping.isEmpty())
			return;
		boolean vertical = orientation == Orientation.VERTICAL;
		
		List<Entry<Integer, MappingProperties>> sortedMappings = new ArrayList<Entry<Integer,MappingProperties>>(mapping);
		Collections.sort(sortedMappings, rowComparator);
		
		// first is the mapping's start position projected onto the column axis of this
		// orientation.
		int first = orientation.getColumn(cellsMapping.getStartX(), cellsMapping.getStartY());
			
		for(Map.Entry<Integer, MappingProperties> entry : sortedMappings) {	
			int row = entry.getKey();
			MappingProperties cellProperties = entry.getValue();
			
			StringBuilder fields = new StringBuilder();
			StringBuilder formatFields = new StringBuilder();
			
			// Example: with first = 2 and no entry for the row, last is 1, so the loop scans no
			// column and both lists end up as "none".
			int last = lastResolvedCell.containsKey(row) ? lastResolvedCell.get(row) : first - 1;
							
			// construct the list of the mapped Clover fields					
			for(int col= first; col <= last; col++) {					
				MappingResolver.CellMappingInfo cmi = mappingResolver.getMapping(orientation.getPoint(col, row));				
				appendFieldName(fields, cmi.getField());
				appendFieldName(formatFields, cmi.getFormatField());
			}
				
			// Rows that mapped no field are shown in grey.
			if(fields.length() > 0)
				html.append("<p>");
			else html.append("<p style=\"color:DarkGray\">");
											
			// These calls must come after the emptiness check above, because finishFieldList
			// appends "none" to an empty list and so changes its length.
			finishFieldList(fields);
			finishFieldList(formatFields);
			
			String rowString = vertical ? "row" : "column";
			String columnString = vertical ? "column" : "row";
			// Capitalises "row" to "Row" or "column" to "Column" for the heading.
			String UpCaseRowString = rowString.substring(0,1).toUpperCase() + rowString.substring(1,rowString.length());
			
			// A vertical row is shown as a 1-based number; a horizontal one is shown as a column
			// letter reference.
			appendEntryWithComment(html, UpCaseRowString, vertical ? (row + 1) : SpreadsheetUtils.getColumnReference(row), "Anchor cells");					
			appendIndentedEntry(html, "Mapping starts from " + columnString, (vertical ? SpreadsheetUtils.getColumnReference(first) : (first + 1)));				
			appendIndentedEntry(html, "Mapped fields", fields.toString());
			appendIndentedEntry(html, "Mapped format fields", formatFields.toString());
			appendIndentedEntry(html, "Data offset", cellProperties.getSkip());

			// Passes the row index as both row and column. Compact mode prints only row numbers
			// for vertical and only column references for horizontal, so the unused coordinate
			// never appears.
			StringBuilder dataLines = describeCellRange(row, row, this.mapping.getStep(), cellProperties.getSkip(), orientation, this.mapping.getMaxRecords(), true);
			appendIndentedEntry(html, "Mapped area", rowString + "s " + dataLines.toString());
			
			appendIndentedEntry(html, "Mapping mode", cellProperties.getMappingMode());
		}
	}

	/**
	 * Appends the name and then ", ". A null field is skipped, so an unresolved cell adds nothing.
	 */
	private void appendFieldName(StringBuilder fields, DataFieldMetadata field) {
		if(field != null) {
			fields.append(field.getName());
			fields.append(", ");
		}
	}

	/**
	 * Trims the trailing two-character ", " or writes "none" for an empty list. Example: "a, b, "
	 * becomes "a, b".
	 */
	private void finishFieldList(StringBuilder fields) {
		if(fields.length() > 0) 					
			fields.setLength(fields.length() - 2); // remove the last delimiter					 
		else fields.append("none");
	}
	
	/**
	 * Writes a four-column table with one block per metadata field. A field mapped to several
	 * cells gets name and type cells spanning that many rows, plus one row per mapping. Unmapped
	 * fields are shown in grey with empty mapping cells.
	 */
	private void appendMetadataOverview(StringBuilder html, String noMetadataMessage) {
		html.append("<h4>Mapped Clover metadata fields overview</h4>");
		html.append("<p>");
		DataRecordMetadata metadata = mappingResolver.getMetadata();
		if(metadata != null) {			
			html.append("<table style=\"border-collapse: collapse\">");
			html.append("<tr>");
			appendPlainHeader(html, "Field name");
			appendPlainHeader(html, "Field type");
			appendPlainHeader(html, "Mapped to cell");
			appendPlainHeader(html, "Mapping mode");	
			html.append("</tr>");
			for(DataFieldMetadata field : metadata) {				
				List<MappingResolver.CellMappingInfo> cells = mappingResolver.getFieldMappings(field);	
				// A null list counts as zero mapped cells, and this count doubles as the rowspan.
				int fieldCells = cells == null ? 0 : cells.size();				
				String color = fieldCells > 0 ? null : "DarkGray";
							
				html.append("<tr>");
				appendDataCell(html, fieldCells, color, field.getName());
				appendDataCell(html, fieldCells, color, field.getDataType().getName());
				if(cells != null) {
					boolean first = true;
					for(MappingResolver.CellMappingInfo cmi : cells) {				
						// Only the first mapping shares the row opened above; each later mapping
						// opens its own row beneath the spanned cells.
						if(first)
							first = false;
						else html.append("<tr>");						
						appendPlainDataCell(html, cellReference(cmi.getCell()));
						appendPlainDataCell(html, describeUsage(field, cmi));
						html.append("</tr>");												
					}
				} else {
					appendPlainDataCell(html, "");
					appendPlainDataCell(html, "");
					html.append("</tr>");
				}
			}		
			html.append("</table>");
		} else html.append(Character.toUpperCase(noMetadataMessage.charAt(0)) + noMetadataMessage.substring(1));
		html.append("</p>");
	}

	/**
	 * tWhat is "d" or "h", which produces td or th. A rowspan is written only when it is above 1,
	 * so callers pass 0 for an ordinary cell. The content is escaped, while color is inserted as
	 * given.
	 */
	private void appendTag(StringBuilder html, String tWhat, int rowSpan, String color, String content) {
		html.append("<t");
		html.append(tWhat);		
		html.append(" style=\"border: 1px solid black; padding:2px;");
		if(color != null)
			html.append(" color:").append(color).append(';');
		html.append('"');
		if(rowSpan > 1)
			html.append(" rowspan=\"").append(rowSpan).append('"');
		html.append('>');
		html.append(escapeHtml(content));
		html.append("</t");
		html.append(tWhat);
		html.append('>');
	}
	private void appendPlainDataCell(StringBuilder html, String content) {
		appendDataCell(html, 0, null, content);
	}
	
	private void appendDataCell(StringBuilder html, int rowSpan, String color, String content) {
		appendTag(html, "d", rowSpan, color, content);
	}
	
	private void appendPlainHeader(StringBuilder html, String content) {
		appendHeaderCell(html, 0, content);
	}
	
	private void appendHeaderCell(StringBuilder html, int rowSpan, String content) {
		appendTag(html, "h", rowSpan, null, content);
	}
	
	/**
	 * Returns the mapping mode when the field is the cell's value field and "Format field" when it
	 * is the format field. It throws if the field is neither, so every cell listed for a field
	 * must use it in one of these two ways.
	 */
	private String describeUsage(DataFieldMetadata field, MappingResolver.CellMappingInfo cmi) {
		if(isSameField(field, cmi.getField()))
			return cmi.getMappingMode().toString();
		if(isSameField(field, cmi.getFormatField()))
			return "Format field";
		throw new IllegalArgumentException("Unknown mapping usage of field " + field);	
	}

	/**
	 * Fields are compared by number, not by identity, and a null on either side never matches.
	 */
	private boolean isSameField(DataFieldMetadata field1, DataFieldMetadata field2) {
		return (field1 != null && field2 != null &&  field1.getNumber() == field2.getNumber());
	}
	
	/**
	 * Joins the column letter reference of x with the 1-based row y + 1.
	 */
	private String cellReference(Point cell) {			
		return SpreadsheetUtils.getColumnReference(cell.x) + (cell.y + 1);
	}
	
	private void appendEntry(StringBuilder sb, String name, Object value) {
		appendEntryWithComment(sb, name, value, null);
	}
	
	/**
	 * Writes a bold "name:" label, the value, an optional comment in parentheses, and a line
	 * break; all three texts are escaped.
	 */
	private void appendEntryWithComment(StringBuilder html, String name, Object value, String comment) {
		html.append("<b>").append(escapeHtml(name)).append(":</b> ").append(escapeHtml(value));
		if(comment != null)
			html.append(" (").append(escapeHtml(comment)).append(")");
		html.append("<br/>");
	}
	
	/**
	 * Replaces the five markup-significant characters with entities. A null value becomes the text
	 * "null" through String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private void appendIndentedEntry(StringBuilder html, String name, Object value) {		
		appendIndentedEntryWithComment(html, name, value, null);		
	}
	
	private void appendIndentedEntryWithComment(StringBuilder html, String name, Object value, String comment) {		
		html.append(indent);
		appendEntryWithComment(html, name, value, comment);
	}
	
	/**
	 * Renders one anchored cell: the field it resolves to or why it did not resolve, its mode and
	 * offset, the data cells it covers, the sheet type and format of its first data cell, any
	 * format field, and its validation messages other than informational ones.
	 */
	private void appendCellMapping(StringBuilder builder, Point point, MappingProperties cellProperties, boolean writeMode) {
		MappingResolver.CellMappingInfo cellInfo = mappingResolver.getMapping(point);		
		DataFieldMetadata metadata = null;
		if(cellInfo != null && cellInfo.getField() != null) {
			metadata = cellInfo.getField();
		}			
		if(metadata != null) 			
			builder.append("<p>");		
		else builder.append("<p style=\"color:DarkGray\">");
		
										
		builder.append("<b>").append(cellReference(point)).append("</b>");
		builder.append(": ").append("Anchor cell");
		builder.append("<br/>");
				
		if(metadata != null)			
			appendIndentedEntryWithComment(builder, "Mapped to field", metadata.getName(), metadata.getDataType().getName());			
		else {
			String unresolvedComment = null;
			if(cellInfo != null)
				unresolvedComment = cellInfo.getFieldResolutionDetail();
			appendIndentedEntryWithComment(builder, "Mapped to field", "unresolved", unresolvedComment);
		}
	
		appendIndentedEntry(builder, "Mapping mode", cellProperties.getMappingMode().toString());
		
		int step = mapping.getStep();
		int offset = cellProperties.getSkip();
		
		appendIndentedEntry(builder, "Data offset", offset);
		
		Orientation orientation = mapping.getOrientation();
		Integer maxRecords = mapping.getMaxRecords();

		// point of the first data cell
		Point firstDataCell = new Point(point.x, point.y);
		// The first data cell lies offset rows past the anchor along the orientation's row axis.
		orientation.setRow(firstDataCell, orientation.getRow(firstDataCell) + offset);
		// Unlike the row mappings, this call passes y as the row and x as the column, with full
		// references.
		appendIndentedEntry(builder, "Data cells", describeCellRange(point.y, point.x, step, offset, orientation, maxRecords, false));
		
		Cell firstCell = viewer.getSpreadsheetViewer().getDataCell(firstDataCell);					
		String excelType = Cell.getCellTypeName(firstCell == null ? 3 : firstCell.getCellType());
		CellStyle style = firstCell == null ? null : firstCell.getCellStyle();
		
		// The cell type is listed only when reading.
		if(!writeMode)
			appendIndentedEntryWithComment(builder, "Excel type", excelType, "type of the first data cell " + cellReference(firstDataCell));
		
		String formatLabel = "Excel format";
		// In write mode the format comes from the field. The field's spreadsheet-type format is
		// shown if it has one; otherwise the comment says either that no format was given or that
		// a format of another type is ignored. In read mode the format string of the first data
		// cell's style is shown.
		if(writeMode) {
			if(metadata != null) {
				if(metadata.getFormatType() == DataFieldFormatType.EXCEL)
					appendIndentedEntryWithComment(builder, formatLabel, metadata.getFormat(DataFieldFormatType.EXCEL), "format property of Clover field " + metadata.getName());
				else if(metadata.getFormatStr() == null)
					appendIndentedEntryWithComment(builder, formatLabel, "none", " type format property of Clover field " + metadata.getName() + " not specified");
				else
					appendIndentedEntryWithComment(builder, formatLabel, "none", "\"" + metadata.getFormatType().getFormatPrefix() + "\" format property of Clover field " + metadata.getName() + " ignored");
			} else appendIndentedEntryWithComment(builder, formatLabel, "none", "no or unresolved Clover field to which this cell is mapped");			
		} else appendIndentedEntryWithComment(builder, formatLabel, style == null ? "none" : style.getDataFormatString(), "format of the first data cell " + cellReference(firstDataCell));				
		
		DataFieldMetadata formatField = cellInfo == null ? null : cellInfo.getFormatField();
		String formatFieldLabel = "Mapped format field";
		// There are three outcomes: no format field named at all, a name that did not resolve
		// (with the resolver's detail), or a resolved field.
		if(formatField == null && (cellInfo == null || StringUtils.isEmpty(cellInfo.getFormatFieldName())))
			appendIndentedEntryWithComment(builder, formatFieldLabel, "none", writeMode ? "not writing Excel format from Clover field" : "not reading Excel format into any field");
		else if(formatField == null && !StringUtils.isEmpty(cellInfo.getFormatFieldName()))
			appendIndentedEntryWithComment(builder, formatFieldLabel, "unresolved", cellInfo.getFormatFieldResolutionDetail());
		else {
			String formatUsage = writeMode ? "writing Excel format from this field" : "reading Excel format into this field";
			
			appendIndentedEntryWithComment(builder, formatFieldLabel, formatField.getName(), formatUsage);
		}		

		// The bundle entry is resolved through FileLocator to a URL the browser can load. If
		// resolution fails, problems are listed without the icon.
		URL iconEntry = GuiPlugin.getGuiPlugin().getBundle().getEntry("icons/warning.gif");
		URL warningIcon;
		try {
			warningIcon = FileLocator.resolve(iconEntry);
		} catch (IOException e) {
			warningIcon = null;
		}

		// Informational messages are dropped, and the Problems heading is written only when at
		// least one other message remains.
		List<ValidationMessages.Message> cellMessages = validationMessages.getCellMessages(point);
		List<ValidationMessages.Message> list = new ArrayList<ValidationMessages.Message>(cellMessages.size());
		for (ValidationMessages.Message message : cellMessages) {

			// informational messages are not listed as problems
			if (message.getSeverity() == ConfigurationStatus2.Severity.INFO)
				continue;

			list.add(message);
		}

		if (list.size() > 0) {
			builder.append(indent);

			if (warningIcon != null)
				builder.append("<img src=\"" + escapeHtml(warningIcon) + "\" alt=\"warning\" style=\"vertical-align:middle\"/>");

			builder.append("<b>Problems:</b><br/>");

			for (ValidationMessages.Message message : list)
				builder.append(indent).append(indent).append(indent).append(indent).append(escapeHtml(message.getText())).append("<br/>");
		}

		builder.append("</p>");
	}				

	/**
	 * Lists the first cells of successive records, starting offset rows past the anchor and moving
	 * step rows each time. With a limit of at most maxListedItems it lists exactly that many;
	 * otherwise it lists defaultItemCount cells, an ellipsis and the last cell, shown as "*" when
	 * unlimited. Example: anchor row 0, step 2, offset 1 and 10 records give a last row index of 0
	 * + 9 × 2 + 1 = 19, printed 1-based as 20.
	 */
	private StringBuilder describeCellRange(int row, int column, int step, int offset, Orientation orientation, Integer maxRecords, boolean compact) {
		StringBuilder builder = new StringBuilder();
		Point point = new Point(column,row);
		orientation.setRow(point, orientation.getRow(point) + offset);
		
		// A limit of 0 gives a count of 0 and the text "none"; a negative limit ends up there too.
		int count = (maxRecords == null) ? defaultItemCount : (maxRecords <= maxListedItems ? maxRecords : defaultItemCount);
			
		// Non-compact output shows full references. Compact output keeps only the column part for
		// horizontal and only the row part for vertical.
		boolean showColumn = !compact || orientation == Orientation.HORIZONTAL;
		boolean showRow = !compact || orientation == Orientation.VERTICAL;
				
		
		if(count > 0) {
			for(int index = 0; index < count; index++) {
				if(showColumn) builder.append(SpreadsheetUtils.getColumnReference(point.x));
				if(showRow) builder.append(point.y + 1);
				builder.append(valueSeparator);
				orientation.setRow(point, orientation.getRow(point) + step);
			}
			if(maxRecords == null || maxRecords > maxListedItems)
				builder.append("...").append(valueSeparator);
			else // includes the last value					 
				builder.setLength(builder.length() - valueSeparator.length());				
			
			if(maxRecords != null && maxRecords <= maxListedItems)
				; // do nothing as everything is already listed
			else if(orientation == Orientation.VERTICAL) {
				Integer lastRow = maxRecords == null ? null : orientation.getRow(column, row) + (maxRecords - 1) * step + offset;
				if(showColumn) builder.append(SpreadsheetUtils.getColumnReference(column));
				builder.append(lastRow == null ? "*" : (lastRow + 1));				
			} else {
				Integer lastRow = maxRecords == null ? null : orientation.getRow(column, row) + (maxRecords - 1) * step + offset;
				builder.append(lastRow == null ? "*" : SpreadsheetUtils.getColumnReference(lastRow));
				if(showRow) builder.append(row +1);
			}
		} else builder.append("none");
		return builder;
	}
}
