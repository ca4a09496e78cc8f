/*
 * Supplies three input metadata records for an HTTP connector mapping: the fixed input parameters,
 * then records built from the headerProperties and requestCookies texts. Each text is parsed as
 * properties and turned into metadata named by the second argument.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.primitive.ExString;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.aldetec.component.HttpConnector;
import org.aldetec.metadata.DataRecordMetadata;

public class UIHttpConnectorInputMappingPropertyToolkit extends ComponentInputTransformToolkit {

	@Override
	protected List<DataRecordMetadata> createComponentInputMetadata() {
		List<DataRecordMetadata> metadata = new ArrayList<DataRecordMetadata>();
		metadata.add(HttpConnector.createInputParametersMetadata());
		// List order follows these adds, so the header metadata is second and the cookie metadata
		// third.
		metadata.add(createMetadataFromProperty("headerProperties", "AdditionlHTTPHeaders"));
		metadata.add(createMetadataFromProperty("requestCookies", "RequestCookies"));
		return metadata;
	}
	
	private DataRecordMetadata createMetadataFromProperty(String propertyName, String metadataName){
		ExString propertyValue = (ExString) getPropertySource().getPropertyValue(propertyName);
		Properties properties = new Properties();
		// An absent or null value, or a parse failure, leaves the properties empty, and metadata
		// is still created from that empty set.
		if (propertyValue!=null && !propertyValue.isNull()){
			try {
				properties.load(new StringReader(propertyValue.getValue()));
			} catch (IOException e) {
				// catch just to properties remain empty
			}
		}
		return HttpConnector.createMetadataFromProperties(properties,metadataName);
	}
	
}
