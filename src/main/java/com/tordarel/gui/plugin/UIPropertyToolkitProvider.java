package com.tordarel.gui.plugin;

import com.tordarel.gui.propertytoolkit.UIPropertyToolkit;

/**
 * Provides a PropertyToolkit implementation.
 */
public interface UIPropertyToolkitProvider {

	/** Create an instance of UIPropertyToolkit. */
	public UIPropertyToolkit createPropertyToolkit();
}
