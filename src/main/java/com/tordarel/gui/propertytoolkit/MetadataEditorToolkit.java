/*
 * Opens an attachments editor for a component, given the record metadata of one configured input
 * port and the component's graph. Metadata lookup failures are recorded in errorMessage and shown
 * as the editor's problem. The label provider is created lazily and cached.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.AttachmentsCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

public class MetadataEditorToolkit extends AbstractUIPropertyToolkit {
	
	java.lang.String errorMessage;
	
	@Override
	public CellEditor getEditor(Composite parent) {
		// The lookup must happen before setProblem, so that errorMessage is up to date.
		DataRecordMetadata metadata = getMetadata();
		ETLComponent component = (ETLComponent) getEditableValue();
		ETLGraph graph = component.getGraph();

		AttachmentsCellEditor editor = new AttachmentsCellEditor(parent, getLabelProvider(), true, metadata, graph);
		editor.setProblem(errorMessage);
		return editor;
	}

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new DelimitedTextLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
		}
		return labelProvider;
	}
	

	/**
	 * Follows the input port named by "inputPortName" to its connector and that connector's graph
	 * metadata. It returns null if the attribute is absent, the port is not found, or there is no
	 * connector or metadata. Only a MetadataException records an error message.
	 */
	private DataRecordMetadata getMetadata() {
		ETLComponent component = (ETLComponent) getEditableValue();
		Port port = null;
		BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
		if (typeDescriptor.existAttribute("inputPortName")) {
			port = component.getInputPort(typeDescriptor.getStringAttribute("inputPortName"));
		} 
		if (port != null) {
			Connector connector = port.getConnector();
			if (connector != null) {			
				GraphMetadata graphMetadata = connector.getMetadata();
				if (graphMetadata != null) {
					try {
						return graphMetadata.getMetadata();
					} catch (MetadataException e) {
						errorMessage = e.getMessage();
					}
				}
			}
		}
		return null;
	}
}
