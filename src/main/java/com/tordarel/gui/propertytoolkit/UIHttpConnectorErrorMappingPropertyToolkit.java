/*
 * Fills the input metadata for an error mapping, with error metadata in slot 1 and input-parameter
 * metadata in slot 2, and returns the same container it received.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.editors.ctl.MetadataContainer;

import org.aldetec.component.HttpConnector;

public class UIHttpConnectorErrorMappingPropertyToolkit extends OutputTransformToolkit {

	@Override
	protected MetadataContainer constructInputMetadata(MetadataContainer metadataContainer) {
		metadataContainer.putMetadata(1, HttpConnector.createErrorMetadata());
		metadataContainer.putMetadata(2, HttpConnector.createInputParametersMetadata());
		return metadataContainer;
	}
	
}
