/*
 * Supplies six fixed format suggestions: big-endian, little-endian and packed decimal from
 * BinaryFormat, then three EXCEL-prefixed spreadsheet number formats. There is no blank entry, so
 * the big-endian format is first. The array is built once at class load and returned on every
 * call.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import org.aldetec.metadata.BinaryFormat;
import org.aldetec.metadata.DataFieldFormatType;

public class BinaryFormatType extends ChoiceAttributeType {
	
	private static final String[] items;
	
	static {
		items = new String[6];
		items[0] = BinaryFormat.BIG_ENDIAN.getFormatString();
		items[1] = BinaryFormat.LITTLE_ENDIAN.getFormatString();
		items[2] = BinaryFormat.PACKED_DECIMAL.getFormatString();
		items[3] = DataFieldFormatType.EXCEL.prependFormatPrefix("General");
		items[4] = DataFieldFormatType.EXCEL.prependFormatPrefix("#,###");
		items[5] = DataFieldFormatType.EXCEL.prependFormatPrefix("### ### ###");
	}
	
	@Override
	protected String[] getItems() {
		return items;
	}

}
