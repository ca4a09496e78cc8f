// Stand-in for the engine's JExcelXLSDataParser: the spreadsheet parser for .xls files.
package org.aldetec.data.parser;

import org.aldetec.metadata.DataRecordMetadata;

public class JExcelXLSDataParser extends XLSParser {

	public JExcelXLSDataParser(DataRecordMetadata metadata) {
		super(metadata);
	}

	public JExcelXLSDataParser(DataRecordMetadata metadata, String charset) {
		super(metadata);
	}
}
