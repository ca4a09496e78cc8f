/*
 * Offers number format suggestions: a blank entry, nine decimal patterns, seven BinaryFormat
 * strings and seven EXCEL-prefixed spreadsheet formats, 24 items in all. Unlike NumberFormatType,
 * it also lists the big-endian, little-endian and packed decimal binary formats alongside the
 * double and float ones.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import org.aldetec.metadata.BinaryFormat;
import org.aldetec.metadata.DataFieldFormatType;

public class ExtendedNumberFormatType extends ChoiceAttributeType {

	/**
	 * The array is built once at class load, so the binary format strings and EXCEL prefixes are
	 * fixed for the run, and the same array is returned to every caller.
	 */
	private static final String[] items = new String[]{
		"", "#", "#.#", "#.###", "000", "000.#", "#.### %", "### ¤", "### a string", "-###",
		BinaryFormat.BIG_ENDIAN.getFormatString(), BinaryFormat.LITTLE_ENDIAN.getFormatString(), BinaryFormat.PACKED_DECIMAL.getFormatString(),
		BinaryFormat.DOUBLE_BIG_ENDIAN.getFormatString(), BinaryFormat.DOUBLE_LITTLE_ENDIAN.getFormatString(),
		BinaryFormat.FLOAT_BIG_ENDIAN.getFormatString(), BinaryFormat.FLOAT_LITTLE_ENDIAN.getFormatString(),
		DataFieldFormatType.EXCEL.prependFormatPrefix("General"),
		DataFieldFormatType.EXCEL.prependFormatPrefix("0.00"),
		DataFieldFormatType.EXCEL.prependFormatPrefix("#,##0.00"),
		DataFieldFormatType.EXCEL.prependFormatPrefix("_(#,##0_);(#,##0)"),
		DataFieldFormatType.EXCEL.prependFormatPrefix("\"$\"#,##0_);(\"$\"#,##0)"),
		DataFieldFormatType.EXCEL.prependFormatPrefix("0.00E+00"),
		DataFieldFormatType.EXCEL.prependFormatPrefix("# ??/??"),
	};
	
	@Override
	protected String[] getItems() {
		return items;
	}
	
}
