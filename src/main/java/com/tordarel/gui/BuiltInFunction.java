/*
 * Enumerates the three built-in CTL functions and publishes them as one FunctionLibrary group
 * named "built-in". getLibrary fills the shared static library on first use by converting each
 * constant through toFunctionDescriptor, and every entry it creates points back to that same
 * library. findByName maps a typed function name back to its constant.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.FunctionsViewer.FunctionLibrary;
import com.tordarel.gui.editors.GraphEditor;

/**
 * Namespace and descriptors of built-in CTL functions.
 * 
 */

public enum BuiltInFunction {

	iif("iif"), isnull("isnull"), nvl("nvl");

	public static final String BUILT_IN_GROUP = "built-in";
	
	private static final TextResource iifHint = GraphEditor.getResources().createText(
			"BuiltInFunctions.iifHint", "Returns second argument if first argument value is true or fird argument in other case.");
	private static final TextResource isnullHint = GraphEditor.getResources().createText(
			"BuiltInFunctions.isnullHint", "Returns true if and only if its argument value is null.");
	private static final TextResource nvlHint = GraphEditor.getResources().createText(
			"BuiltInFunctions.nvlHint", "Returns value of first argument if it is not null or value of second argument if the first one value is null.");
	
	public static BuiltInFunction[] cloneValues() {
		return values().clone();
	}

	private String functionName;

	BuiltInFunction(String name) {
		functionName = name;
	}

	/**
	 * The comparison ignores case, so "ISNULL" finds isnull; an unknown name returns null, and a
	 * null argument throws NullPointerException.
	 */
	public static BuiltInFunction findByName(String s) {
		for (BuiltInFunction function : cloneValues()) {
			if (s.equalsIgnoreCase(function.functionName)) {
				return function;
			}
		}
		return null;
	}
	
	private static FunctionLibrary library = new FunctionLibrary(BUILT_IN_GROUP);
	
	/**
	 * The list is filled only while it is empty, so later calls return the same populated library
	 * without adding duplicate entries.
	 */
	public static FunctionLibrary getLibrary() {
		if(library.getFunctions().size() == 0) {			
			for(BuiltInFunction function: cloneValues()) {
				library.getFunctions().add(toFunctionDescriptor(function));
			}
		}
		return library;
	}
	
	/**
	 * Each entry carries the name, a display signature, an insertion template whose ? marks stand
	 * for arguments, the localized hint and the owning library; the default branch returns null
	 * and no current constant reaches it.
	 */
	public static FunctionEntry toFunctionDescriptor(BuiltInFunction function){
		switch(function) {
		case iif:
			return new FunctionEntry(iif.functionName, "object iif(boolean, object, object)", "iif(?, ?, ?)", iifHint.toString(), library);
		case isnull:
			return new FunctionEntry(isnull.functionName, "boolean isnull(object)", "isnull(?)", isnullHint.toString(), library);
		case nvl:
			return new FunctionEntry(nvl.functionName, "object nvl(object, object)", "nvl(?,?)", nvlHint.toString(), library);
		default:
			return null;
		}
	}
}
