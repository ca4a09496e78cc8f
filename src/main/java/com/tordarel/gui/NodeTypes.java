package com.tordarel.gui;

/**
 * Integer codes for node kinds, which the add actions compare against a selected node's type.
 */
public class NodeTypes {
	
	public static final int NONE = 0;

	public static final int ELEMENT = 1;

	public static final int ATTRIBUTE = 2;

	public static final int OBJECT = 3;
	
	public static final int CONTAINER = 4;
	
	public static final int WILDCARD = 5;
	
}
