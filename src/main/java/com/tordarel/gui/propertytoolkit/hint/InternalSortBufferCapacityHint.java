/*
 * Shows the engine's default internal sort buffer capacity as the default hint; the component
 * argument is ignored, so every component gets the same text.
 */
package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

import org.aldetec.data.Defaults;

public class InternalSortBufferCapacityHint implements DefaultHintProvider {

	@Override
	public String getDefaultHint(ETLComponent component) {
		return Defaults.InternalSortDataRecord.DEFAULT_INTERNAL_SORT_BUFFER_CAPACITY + " (from InternalSortDataRecord.DEFAULT_INTERNAL_SORT_BUFFER_CAPACITY in defaultProperties)";
	}
}
