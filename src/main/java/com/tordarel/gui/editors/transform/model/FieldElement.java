package com.tordarel.gui.editors.transform.model;

/**
 * Interface for GUI ports.
 * 
 */
public interface FieldElement {

	/**
	 * Determines if is port assigned at all (at least partially).
	 * 
	 * @param countSourceAssignements if false do not count assignments from fields inside this port
	 * @return true if this port is target of some data flow
	 */
	public boolean isAssigned(boolean countSourceAssignements);

}
