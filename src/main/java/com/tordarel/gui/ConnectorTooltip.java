/*
 * Builds connector text as the output port label, "->" and the input port label, with the metadata
 * label on a new line when metadata exists. The same text serves as label and tooltip, and no
 * image is given.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.propertytoolkit.PortLabelProvider;

import org.eclipse.swt.graphics.Image;

/**
 * Tooltip for connector. 
 */
public class ConnectorTooltip implements LabelledImage {

	private static final MetadataLabelProvider formatter = new MetadataLabelProvider();
	private Connector connector;
	
	public ConnectorTooltip(Connector connector) {
		this.connector = connector;
	}
	
	public String getLabel() {
		// Without a connector or either port there is nothing to describe, so the method returns
		// null rather than a partial label.
		if (connector == null || connector.getOutputPort() == null || connector.getInputPort() == null) {
			return null;
		}
		
		String outPortLabel = PortLabelProvider.getLabel(connector.getOutputPort());
		String inPortLabel = PortLabelProvider.getLabel(connector.getInputPort());
		
		StringBuffer label = new StringBuffer();
		label.append(outPortLabel);
		label.append("->");
		label.append(inPortLabel);

		GraphMetadata metadata = connector.getMetadata();
		if (metadata != null) {
			label.append("\n");
			// The shared static formatter is loaded with this connector's metadata just before
			// getLabel, because otherwise it keeps whatever metadata was set last.
			formatter.setMetadata(metadata);
			label.append(formatter.getLabel());
		}
		
		return label.toString();
	}

	public String getTooltip() {
		return getLabel();
	}

	public Image getImage() {
		return null;
	}

}
