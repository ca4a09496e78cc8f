/*
 * Offers number format suggestions: a blank entry, nine decimal patterns, the double and float
 * binary formats in both byte orders, and seven EXCEL-prefixed spreadsheet formats. It leaves out
 * the big-endian, little-endian and packed decimal entries that ExtendedNumberFormatType has.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import org.aldetec.metadata.BinaryFormat;
import org.aldetec.metadata.DataFieldFormatType;

public class NumberFormatType extends ChoiceAttributeType {

	/**
	 * The binary and EXCEL strings are computed once at class load, and this same array is
	 * returned on each call.
	 */
	private static final String[] items = new String[]{"","#","#.#","#.###","000","000.#","#.### %","### ¤","### a string","-###",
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
