// Stand-in for the engine's repository of CTL library functions. The functions come from engine plug-ins; no engine is present, so
// there are none (the editors still list the plug-in's own built-in functions).
package org.aldetec.ctl.extensions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TLFunctionPluginRepository {

	public static Map<String, List<TLFunctionDescriptor>> getAllFunctions() {
		return Collections.emptyMap();
	}
}
