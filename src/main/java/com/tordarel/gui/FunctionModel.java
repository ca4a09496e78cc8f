/*
 * Holds the description of one CTL function as the selection dialogs list it. The signature parts
 * are fixed at construction, while the category and the deprecated flag are set afterwards.
 */
package com.tordarel.gui;

/**
 * A CTL function offered by the function selection dialogs: name, signature types, description and library.
 */
public class FunctionModel {

	private String name;
	/**
	 * The return type may be null; CtlFunctionsDialog creates models for declared functions
	 * without one.
	 */
	private String returnType;
	private String[] paramTypes;
	/**
	 * When true, further arguments may follow those in paramTypes.
	 */
	private boolean hasMoreParams;
	private String description;
	/**
	 * The category is not part of the constructor and stays null until setCategory is called.
	 */
	private String category;
	private boolean deprecated;

	public FunctionModel(String name, String returnType, String[] paramTypes, boolean hasMoreParams, String description) {
		this.name = name;
		this.returnType = returnType;
		this.paramTypes = paramTypes;
		this.hasMoreParams = hasMoreParams;
		this.description = description;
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

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}
}
