// Stand-in for the engine's XLSXDataParser: the spreadsheet parser for .xlsx files.
package org.aldetec.data.parser;

import org.aldetec.metadata.DataRecordMetadata;

public class XLSXDataParser extends XLSParser {

	public XLSXDataParser(DataRecordMetadata metadata) {
		super(metadata);
	}
}
