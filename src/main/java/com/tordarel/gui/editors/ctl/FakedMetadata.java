// Metadata that no port carries: the fields of the faked record of random functions offered as input by
// RandomFunctionsMetadataProvider; CTL content assist leaves records made only of such fields out.
package com.tordarel.gui.editors.ctl;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;

public class FakedMetadata {

	/**
	 * The field is named by the function call text, e.g. "random()", and carries the function's
	 * result type.
	 */
	public static class RandomFieldMetadata extends DataFieldMetadata {
		public RandomFieldMetadata(String function, DataFieldType type) {
			super(function, type, "|");
		}
	}
}
