// Stand-in for the engine's repository of library functions of the older transformation language. They come from engine plug-ins; no
// engine is present, so there are none (the editors still list the plug-in's own built-in functions).
package org.aldetec.interpreter.extensions;

import java.util.Collections;
import java.util.List;

public class TLFunctionPluginRepository {

	public static List<TLFunctionPrototype> getAllFunctions() {
		return Collections.emptyList();
	}
}
