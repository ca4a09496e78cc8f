/*
 * Code format that uses a spaced " = " as its assignment operator; the no-argument constructor
 * passes true for useInOut.
 */
package com.tordarel.gui.editors.transform.model;

public class SpacedAssignmentTE extends IndexedCodeFormat {

	private final static String ASSIGN_SEPARATOR = " = ";

	public SpacedAssignmentTE() {
		this(true);
	}
	
	public SpacedAssignmentTE(boolean useInOut) {
		super(useInOut);
	}
	
	@Override
	protected String getAssignOperator() {
		return ASSIGN_SEPARATOR;
	}
}
