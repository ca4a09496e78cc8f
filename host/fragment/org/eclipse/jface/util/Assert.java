// Stand-in for JFace's Assert, removed in Eclipse 4.x but called by the GEF 3.2 bundle; host/start.sh ships it as a fragment of org.eclipse.jface.
package org.eclipse.jface.util;

/**
 * Each method forwards to the same-named method of org.eclipse.core.runtime.Assert, so failures
 * and return values are exactly those of that class.
 */
public final class Assert {
	public static void isNotNull(Object object) { org.eclipse.core.runtime.Assert.isNotNull(object); }
	public static void isNotNull(Object object, String message) { org.eclipse.core.runtime.Assert.isNotNull(object, message); }
	public static boolean isTrue(boolean expression) { return org.eclipse.core.runtime.Assert.isTrue(expression); }
	public static boolean isTrue(boolean expression, String message) { return org.eclipse.core.runtime.Assert.isTrue(expression, message); }
}
