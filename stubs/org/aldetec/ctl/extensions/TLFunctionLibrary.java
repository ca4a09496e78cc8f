// Stand-in for the engine's CTL function library (a named group of functions).
package org.aldetec.ctl.extensions;

public interface TLFunctionLibrary {

	String getName();
}
