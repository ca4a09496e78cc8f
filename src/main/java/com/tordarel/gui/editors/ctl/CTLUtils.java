package com.tordarel.gui.editors.ctl;

import org.aldetec.graph.ContextProvider;
import org.aldetec.graph.TransformationGraph;

/**
 * Helpers shared by the CTL editors.
 */
public class CTLUtils {

	/**
	 * Runs the code with the graph registered as the thread's context graph (for the CTL compiler and
	 * URL resolution), unregistering it afterwards; a null graph runs the code without one.
	 */
	public static void runWithGraph(TransformationGraph graph, Runnable runnable) {
		// A null graph registers nothing, so nothing is unregistered afterwards either.
		if (graph == null) {
			runnable.run();
			return;
		}
		// Unregistering in finally keeps a throwing runnable from leaving the graph registered on
		// the thread.
		ContextProvider.registerGraph(graph);
		try {
			runnable.run();
		} finally {
			ContextProvider.unregister();
		}
	}

	/**
	 * Signature shown for a CTL function, e.g. "concat(string, string, ...) : string".
	 */
	public static String formatSignature(String name, String[] paramTypes, String returnType, boolean hasMoreParams) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; paramTypes != null && i < paramTypes.length; i++) {
			sb.append(i > 0 ? ", " : "").append(paramTypes[i]);
		}
		if (hasMoreParams) {
			// With no parameters this gives "f(...) : string", otherwise "f(a, ...) : string";
			// null paramTypes counts as no parameters.
			sb.append(paramTypes != null && paramTypes.length > 0 ? ", ..." : "...");
		}
		return sb.append(") : ").append(returnType).toString();
	}

}
