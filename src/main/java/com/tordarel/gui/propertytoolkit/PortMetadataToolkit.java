/*
 * Builds a cell editor for the record metadata of one port of the edited component. An
 * outputPortName attribute on the type descriptor selects an output port; otherwise the
 * inputPortName attribute, default "0", selects an input port. The metadata then comes from that
 * port's connector. Each step that finds nothing records a message in errorMessage. The editor is
 * still created, with null metadata and the message shown as its problem.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.PortMetadataCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.metadata.DataRecordMetadata;

public class PortMetadataToolkit extends AbstractUIPropertyToolkit {

	private String errorMessage;
	
	@Override
	public CellEditor getEditor(Composite parent) {
		IPropertySource propertySource = getPropertySource();

		String port = null;
		String portNumber = null;
		ETLComponent component = (ETLComponent)propertySource.getEditableValue();
		// When outputPortName is present, inputPortName is ignored.
		if (getPropertyDescriptor().getType().existAttribute("outputPortName")) {
			port = "out";
			portNumber = getPropertyDescriptor().getType().getStringAttribute("outputPortName");
		} else {
			port = "in";
			portNumber = getPropertyDescriptor().getType().getStringAttribute("inputPortName", "0");
		}
		
		// Setting port to null marks the port as missing, so the branch below reports "Port is not
		// defined."
		if (port.equals("in") ? component.getInputPort(portNumber) == null : component.getOutputPort(portNumber) == null) {
			port = null;
		}
		
		DataRecordMetadata metadata = null;
		if (port != null) {
			// A missing port has set port to null above, so the lookup result here is not null.
			Connector connector = port.equals("in") ? component.getInputPort(portNumber).getConnector() : component.getOutputPort(portNumber).getConnector();
			if (connector != null) {
				GraphMetadata graphMetadata = connector.getMetadata();
				if (graphMetadata != null) {
					// A MetadataException leaves metadata null and keeps the exception's message
					// for the editor.
					try {
						metadata = graphMetadata.getMetadata();
					} catch (MetadataException e) {
						this.errorMessage = e.getMessage(); 
					}
				} else {
					this.errorMessage = "No defined metadata.";
				}
			} else {
				this.errorMessage = "Connector is null.";
			}
		} else {
			this.errorMessage = "Port is not defined.";
		}
		
		PortMetadataCellEditor editor = new PortMetadataCellEditor(parent, getLabelProvider(), metadata, propertySource);
		
		if (errorMessage != null) {
			editor.setProblemMessage(this.errorMessage);
		}
		
		return editor;
	}
}
