package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

/**
 * Test hint provider for testing the display of default property values in the property toolkit. 
 */
public class TestDefaultValueHint implements DefaultHintProvider {

	/**
	 * Returns a fixed string regardless of the component, so the displayed hint never reflects
	 * real configuration.
	 */
	@Override
	public String getDefaultHint(ETLComponent component) {
		return "Test default value";
	}
}
