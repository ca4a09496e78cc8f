/*
 * Returns the engine's default DataFormatter charset encoder as the default hint, followed by a
 * note naming its source in defaultProperties.
 */
package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

import org.aldetec.data.Defaults;

public class CharsetEncoderHint implements DefaultHintProvider {

	@Override
	public String getDefaultHint(ETLComponent component) {
		// The component argument is ignored, so the hint is the same everywhere.
		return Defaults.DataFormatter.DEFAULT_CHARSET_ENCODER + " (from DataFormatter.DEFAULT_CHARSET_ENCODER in defaultProperties)";
	}
}
