/*
 * Fills the output mapping's input metadata with result metadata in slot 1, UI input parameters in
 * slot 2 and, when set, response-cookie metadata in slot 3.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.model.primitive.ExString;

import org.aldetec.component.HttpConnector;

public class UIHttpConnectorOutputMappingPropertyToolkit extends OutputTransformToolkit {

	@Override
	protected MetadataContainer constructInputMetadata(MetadataContainer metadataContainer) {
		metadataContainer.putMetadata(1, HttpConnector.createResultMetadata());
		metadataContainer.putMetadata(2, HttpConnector.createUIInputParametersMetadata());
		ExString responseCookies = (ExString)getPropertySource().getPropertyValue("responseCookies");
		// Slot 3 is written only for a present, non-null cookie value.
		if (responseCookies != null && !responseCookies.isNull())	{
			metadataContainer.putMetadata(3, HttpConnector.createResponseCookiesMetadata(responseCookies.getValue()));
		}
		return metadataContainer;
	}

}
