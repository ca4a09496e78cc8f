/*
 * Factory interface that the configuration supplies; it returns tree content providers for the
 * input and output port viewers over a port model.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.IInputOutputPorts;

import org.eclipse.jface.viewers.ITreeContentProvider;

public interface PortTreeContentProviderProvider {

	ITreeContentProvider getInputPortViewerContentProvider(IInputOutputPorts inputOuputPorts);
	
	ITreeContentProvider getOutputPortViewerContentProvider(IInputOutputPorts inputOuputPorts);
	
}
