// Stand-in for the engine's description of a library function of the older transformation language.
package org.aldetec.interpreter.extensions;

import org.aldetec.interpreter.data.TLValueType;

public interface TLFunctionPrototype {

	String getName();

	String getLibrary();

	String getDescription();

	int getMinParams();

	int getMaxParams();

	TLValueType[] getParameterTypes();

	TLValueType getReturnType();
}
