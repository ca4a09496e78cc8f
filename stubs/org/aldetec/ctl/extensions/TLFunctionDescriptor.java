// Stand-in for the engine's description of a CTL library function.
package org.aldetec.ctl.extensions;

import org.aldetec.ctl.data.TLType;

public interface TLFunctionDescriptor {

	String getName();

	String getDescription();

	TLType[] getFormalParameters();

	TLType getReturnType();

	boolean isVarArg();

	boolean isDeprecated();

	TLFunctionLibrary getLibrary();
}
