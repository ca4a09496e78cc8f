/*
 * Opens a string dialog editor that offers the metadata of one output port together with the
 * graph's sequences. The metadata is reached by walking from the port to its connector to the
 * graph metadata. When a step fails, a problem message naming that step is put on the editor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.StringDialogCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Outputs metadata for specified outputPort. 
 * Returns no metadata if port metadata doesn't exist. 
 * 
 *
 */
public class OutputMetadataPropertyToolkit extends AbstractUIPropertyToolkit {
	
	/**
	 * Holds the text shown as the editor's problem message when metadata cannot be reached.
	 */
	private String errorMessage = null;
	
	@Override
	public CellEditor getEditor(Composite composite) {
		DataRecordMetadata metadata = null;
		ETLComponent component = (ETLComponent) getEditableValue();
		
		// The "outputPortName" attribute defaults to "0", so without it port "0" is used.
		Port outputPort = component.getOutputPort(getPropertyDescriptor().getType().getStringAttribute("outputPortName", "0"));
		if (outputPort != null) {
			Connector connector = outputPort.getConnector();
			if (connector != null) {
				GraphMetadata graphMetadata = connector.getMetadata();
				if (graphMetadata != null) {
					try {
						metadata = graphMetadata.getMetadata();
					} catch (MetadataException e) {
						// The exception's message becomes the problem message, and metadata stays
						// null.
						errorMessage = e.getMessage();
					}
				} else {
					errorMessage = "No defined metadata.";
				}
			} else {
				errorMessage = "Connector is null.";
			}
		} else {
			errorMessage = "Port is not defined.";
		}
		
		// In each failure case the editor is still built, with null metadata. The graph's
		// sequences are copied into an array for it.
		StringDialogCellEditor column_editor = new StringDialogCellEditor(composite, getLabelProvider(), metadata, 
				component.getGraph().getSequences().toArray(new Object[0]));
		if (errorMessage != null) {
			column_editor.setProblemMessage(errorMessage);
		}
		
		return column_editor;
	}

}
