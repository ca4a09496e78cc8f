// Stand-in for the engine's HttpConnector: metadata of the HTTP connector's mapping: input parameters, result, error, headers and cookies.
package org.aldetec.component;

import java.util.Properties;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;

public class HttpConnector {
	private static DataRecordMetadata create(String name, Object... fields) {
		DataRecordMetadata metadata = new DataRecordMetadata(name);
		for (int i = 0; i < fields.length; i += 2) {
			metadata.addField(new DataFieldMetadata((String) fields[i], (DataFieldType) fields[i + 1], "|"));
		}
		return metadata;
	}
	public static DataRecordMetadata createInputParametersMetadata() {
		return create("InputParameters", "URL", DataFieldType.STRING, "requestMethod", DataFieldType.STRING, "requestContent", DataFieldType.STRING,
				"requestContentByte", DataFieldType.BYTE, "inputFileUrl", DataFieldType.STRING, "outputFileUrl", DataFieldType.STRING,
				"charset", DataFieldType.STRING, "username", DataFieldType.STRING, "password", DataFieldType.STRING);
	}
	public static DataRecordMetadata createUIInputParametersMetadata() {
		return createInputParametersMetadata();
	}
	public static DataRecordMetadata createResultMetadata() {
		return create("Result", "content", DataFieldType.STRING, "contentByte", DataFieldType.BYTE, "outputFilePath", DataFieldType.STRING,
				"statusCode", DataFieldType.INTEGER, "header", DataFieldType.STRING, "errorMessage", DataFieldType.STRING);
	}
	public static DataRecordMetadata createErrorMetadata() {
		return create("Error", "errorMessage", DataFieldType.STRING);
	}
	/** One string field per cookie name of the ";"-separated list. */
	public static DataRecordMetadata createResponseCookiesMetadata(String cookies) {
		DataRecordMetadata metadata = new DataRecordMetadata("ResponseCookies");
		for (String cookie : cookies.split(";")) {
			if (!cookie.trim().isEmpty()) metadata.addField(new DataFieldMetadata(cookie.trim(), DataFieldType.STRING, "|"));
		}
		return metadata;
	}
	/** One string field per property key. */
	public static DataRecordMetadata createMetadataFromProperties(Properties properties, String name) {
		DataRecordMetadata metadata = new DataRecordMetadata(name);
		for (String key : properties.stringPropertyNames()) {
			metadata.addField(new DataFieldMetadata(key, DataFieldType.STRING, "|"));
		}
		return metadata;
	}
}
