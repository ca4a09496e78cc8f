package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

/**
 * Returns the default system temp folder as the hint. 
 */
public class TmpDirHint implements DefaultHintProvider {

	/**
	 * Reads the JVM temp directory property each call, so it reflects the running GUI process, not
	 * the engine host.
	 */
	@Override
	public String getDefaultHint(ETLComponent component) {
		return System.getProperty("java.io.tmpdir") + " (default system temp directory)";
	}
}
