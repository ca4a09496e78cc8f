/*
 * Lists the built-in functions with their script names, return types and parameter types. A null
 * return type means none is declared. The last flag marks functions that accept arguments beyond
 * the listed ones. toString gives the script name, so showing NVL2 displays nvl2.
 */
package com.tordarel.gui;

/**
 * Enumeration of built-in functions with their return and parameter types.
 */
public enum BuiltinFunction {
	
	/**
	 * Nulls here mean no declared return type and, through the constructor, zero listed
	 * parameters.
	 */
	TRANSFORM("transform", null, null, false),
	
	ISNULL("isnull", "boolean", new String[] { "object" }, false),
	NVL("nvl", "object", new String[] { "object", "object" }, false),
	NVL2("nvl2", "object", new String[] { "object", "object", "object" }, false),
	IIF("iif", "object", new String[] { "boolean", "object", "object" }, false),

	PRINT_STACK("print_stack", null, null, false),
	BREAKPOINT("breakpoint", null, null, false),
	RAISE_ERROR("raise_error", null, new String[] { "string" }, false),
	PRINT_ERR("print_err", null, new String[] { "string" }, false),
	EVAL("eval", null, new String[] { "string" }, false),
	EVAL_EXP("eval_exp", null, new String[] { "string" }, false),
	PRINT_LOG("print_log", null, new String[] { "level", "string" }, false),
	
	SEQUENCE ("sequence", null, new String[] { "string" }, true),
	LOOKUP ("lookup", null, new String[] { "string", "string" }, true),
	LOOKUP_NEXT("lookup_next", null, new String[] { "string" }, false),
	LOOKUP_FOUND("lookup_found", null, new String[] { "string" }, false),
	LOOKUP_ADMIN("lookup_admin", null, new String[] { "string", "init|free" }, false),
	INIT("init", null, null, false),
	FREE("free", null, null, false),
	READ_DICT("read_dict", "string", new String[] { "string" }, false),
	WRITE_DICT("write_dict", null, new String[] { "string", "string" }, false),
	DELETE_DICT("delete_dict", null, new String[] { "string" }, false);
	
	/**
	 * Returns a copy of the constants array, so a caller can reorder or change it without
	 * affecting later calls.
	 */
	public static BuiltinFunction[] getAll() {
		return values().clone();
	}
	
	/**
	 * Looks up by Java constant name, not by the lowercase script name: fromName("NVL") returns
	 * NVL, while fromName("nvl") throws IllegalArgumentException.
	 */
	public static BuiltinFunction fromName(String functionName) {
		return Enum.valueOf(BuiltinFunction.class, functionName);
	}
	
	private String name;
	private String returnType;
	private String[] paramTypes;
	private boolean hasMoreParams;
	
	private BuiltinFunction(String name, String returnType, String[] paramTypes, boolean hasMoreParams) {
		this.name = name;
		this.returnType = returnType;
		// Functions declared without parameters get an empty array, so getParamTypes never returns
		// null; INIT, for example, yields length 0.
		this.paramTypes = paramTypes != null ? paramTypes : new String[0];
		this.hasMoreParams = hasMoreParams;
	}
	
	public String getName() {
		return name;
	}
	
	public String getReturnType() {
		return returnType;
	}
	
	public String[] getParamTypes() {
		return paramTypes;
	}
	
	public boolean hasMoreParams() {
		return hasMoreParams;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
}
