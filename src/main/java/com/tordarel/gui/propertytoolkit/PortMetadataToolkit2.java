/*
 * Builds an XML cell editor for a component property from the record metadata on one input port,
 * named by the type's inputPortName attribute. The metadata is reached through port, connector and
 * graph metadata; if any link is missing or the lookup fails, the editor gets no metadata and
 * receives the type's default attribute instead. Values are labelled by a
 * DelimitedTextLabelProvider that is created once and cached.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.XmlCreateCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Metadata selector editor.
 * 
 * @see FieldSelectionCellEditor
 * @see Port
 * @see DataRecordMetadata
 */
public class PortMetadataToolkit2 extends AbstractUIPropertyToolkit {

    /**
     * @see com.tordarel.gui.propertytoolkit.UIPropertyToolkit#getEditor(org.eclipse.swt.widgets.Composite)
     */
	@Override
    public CellEditor getEditor(Composite parent) {
    	ETLComponent component = (ETLComponent)getPropertySource().getEditableValue();
        // The checks below allow for no port being found under that name.
        Port port = component.getInputPort(getPropertyDescriptor().getType().getStringAttribute("inputPortName"));

        DataRecordMetadata metadata = null;
        if (port != null) {
        	Connector connector = port.getConnector();
        	if (connector != null) {
        		GraphMetadata graphMetadata = connector.getMetadata();
        		if (graphMetadata != null) {
        	        try {
        				// A MetadataException is only printed, so the editor still opens, just
        				// without metadata.
        				metadata = graphMetadata.getMetadata();
        			} catch (MetadataException e) {
        				e.printStackTrace();
        			}
        		}
        	}
        }
        
        String defaultValue = null;
        // The default text is used only when no metadata was resolved, for example for a port with
        // no connector.
        if (metadata == null) {
        	defaultValue = getPropertyDescriptor().getType().getStringAttribute("default");
        }

        XmlCreateCellEditor editor = new XmlCreateCellEditor(parent, getLabelProvider(), metadata, defaultValue);
        editor.setTitle(
        		getPropertyDescriptor().getType().getStringAttribute("title"));
        return editor;
    }
	
	@Override
	public ILabelProvider getLabelProvider() {
    	if (labelProvider == null) {
    		labelProvider = new DelimitedTextLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor());
    	}
    	return labelProvider;
	}
	
}
