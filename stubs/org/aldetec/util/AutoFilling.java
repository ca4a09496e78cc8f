// Stand-in for the engine's AutoFilling: the kinds of value a reader can fill into a field by itself.
package org.aldetec.util;

public class AutoFilling {

	public static final String[] AUTOFILLING = { "source_name", "source_row_count", "global_row_count", "source_timestamp", "source_size",
			"sheet_name", "error_code", "error_message" };
}
