/*
 * Common view of one side's ports as an array of PortTE.
 */
package com.tordarel.gui.editors.transform.model;

public interface IInputOutputPorts {

	public PortTE[] getPorts();
	
}
