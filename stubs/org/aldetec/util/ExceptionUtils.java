// Stand-in for the engine's ExceptionUtils: messages and stack traces of exception chains.
package org.aldetec.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	public static String getMessage(Throwable t) {
		return getMessage(null, t);
	}

	/** The message followed by the messages of the exception and its causes, one a line. */
	public static String getMessage(String message, Throwable t) {
		String chain = t == null ? "" : exceptionChainToString(t, "\n", 0);
		return message == null ? chain : chain.isEmpty() ? message : message + "\n" + chain;
	}

	/** The messages of the chain from level start on (0 is t itself), joined by separator. */
	public static String exceptionChainToString(Throwable t, String separator, int start) {
		StringBuilder b = new StringBuilder();
		for (int level = 0; t != null; t = t.getCause(), level++) {
			if (level < start) continue;
			if (b.length() > 0) b.append(separator);
			b.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
		}
		return b.toString();
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
