/*
 * Builds a default hint from the engine's default source code charset, adding a note that the
 * value comes from defaultProperties.
 */
package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

import org.aldetec.data.Defaults;

public class CharsetSourceHint implements DefaultHintProvider {

	@Override
	public String getDefaultHint(ETLComponent component) {
		return Defaults.DEFAULT_SOURCE_CODE_CHARSET + " (from DEFAULT_SOURCE_CODE_CHARSET in defaultProperties)";
	}
}
