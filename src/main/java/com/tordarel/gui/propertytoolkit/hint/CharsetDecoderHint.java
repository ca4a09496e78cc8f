/*
 * Returns the engine's default DataParser charset decoder as the default hint, followed by a note
 * naming the Defaults entry it comes from.
 */
package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

import org.aldetec.data.Defaults;

public class CharsetDecoderHint implements DefaultHintProvider {

	@Override
	public String getDefaultHint(ETLComponent component) {
		// The component is not read, so every component gets the same text.
		return Defaults.DataParser.DEFAULT_CHARSET_DECODER + " (from DataParser.DEFAULT_CHARSET_DECODER in defaultProperties)";
	}
}
