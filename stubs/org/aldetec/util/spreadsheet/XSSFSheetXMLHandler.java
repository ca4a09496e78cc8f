// Stand-in for the engine's XSSFSheetXMLHandler: SAX handler for a sheet part of an .xlsx file, reporting rows and cells to a
// SheetContentsHandler (cell types as POI's: 0 numeric, 1 string, 2 formula, 3 blank, 4 boolean, 5 error).
package org.aldetec.util.spreadsheet;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XSSFSheetXMLHandler extends DefaultHandler {

	public interface SheetContentsHandler {
		void startRow(int rowNum);
		void endRow();
		void cell(String cellReference, int cellType, int formulaType, String value, int styleIndex);
		void headerFooter(String text, boolean isHeader, String tagName);
	}

	private final ReadOnlySharedStringsTable sharedStrings;
	private final SheetContentsHandler output;
	private final StringBuilder text = new StringBuilder();
	private String reference, type;
	private int style, rowNum = -1;
	private boolean formula, inText;

	public XSSFSheetXMLHandler(ReadOnlySharedStringsTable sharedStrings, SheetContentsHandler output) {
		this.sharedStrings = sharedStrings;
		this.output = output;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (localName) {
		case "row":
			String r = attributes.getValue("r");
			output.startRow(rowNum = r != null ? Integer.parseInt(r) - 1 : rowNum + 1);
			break;
		case "c":
			reference = attributes.getValue("r");
			type = attributes.getValue("t");
			style = attributes.getValue("s") != null ? Integer.parseInt(attributes.getValue("s")) : 0;
			formula = false;
			text.setLength(0);
			break;
		case "f":
			formula = true;
			break;
		case "v":
		case "t":
			inText = true;
			break;
		case "oddHeader": case "evenHeader": case "firstHeader": case "oddFooter": case "evenFooter": case "firstFooter":
			text.setLength(0);
			inText = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (inText) text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		switch (localName) {
		case "v":
		case "t":
			inText = false;
			break;
		case "c":
			String value = text.toString();
			int cellType = type == null || type.equals("n") ? Cell.CELL_TYPE_NUMERIC : type.equals("b") ? Cell.CELL_TYPE_BOOLEAN : type.equals("e") ? Cell.CELL_TYPE_ERROR : Cell.CELL_TYPE_STRING;
			if ("s".equals(type) && !value.isEmpty()) value = sharedStrings.getEntryAt(Integer.parseInt(value));
			if (!formula && value.isEmpty()) cellType = Cell.CELL_TYPE_BLANK;
			output.cell(reference, formula ? Cell.CELL_TYPE_FORMULA : cellType, formula ? cellType : 0, value, style);
			break;
		case "row":
			output.endRow();
			break;
		case "oddHeader": case "evenHeader": case "firstHeader": case "oddFooter": case "evenFooter": case "firstFooter":
			inText = false;
			output.headerFooter(text.toString(), localName.endsWith("Header"), localName);
		}
	}
}
