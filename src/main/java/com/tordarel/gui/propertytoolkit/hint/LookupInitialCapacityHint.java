/*
 * Reports the engine's default lookup initial capacity as a hint, ignoring the component, with a
 * suffix naming the Defaults entry it came from.
 */
package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

import org.aldetec.data.Defaults;

public class LookupInitialCapacityHint implements DefaultHintProvider {

	@Override
	public String getDefaultHint(ETLComponent component) {
		return Defaults.Lookup.LOOKUP_INITIAL_CAPACITY + " (from Lookup.LOOKUP_INITIAL_CAPACITY in defaultProperties)";
	}
}
