// Stand-in for the engine's function factory of the older transformation language: no engine plug-ins are present, so no functions.
package org.aldetec.interpreter.extensions;

import java.util.Collections;
import java.util.Map;

public class TLFunctionFactory {

	public static Map<String, TLFunctionPrototype> registerAndGetAllFunctions() {
		return Collections.emptyMap();
	}
}
