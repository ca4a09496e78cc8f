// Stand-in for the engine's BulkLoader: the parameters of the bulk loading DB writers, written key=value|key=value.
package org.aldetec.component;

import java.util.Properties;

public class BulkLoader {
	public static Properties parseParameters(String parameters) {
		Properties properties = new Properties();
		if (parameters != null) {
			for (String pair : parameters.split("\\|")) {
				if (pair.trim().isEmpty()) continue;
				int eq = pair.indexOf('=');
				properties.setProperty(eq < 0 ? pair.trim() : pair.substring(0, eq).trim(), eq < 0 ? "true" : pair.substring(eq + 1).trim());
			}
		}
		return properties;
	}
	public static String getPropertiesAsString(Properties properties) {
		StringBuilder sb = new StringBuilder();
		for (String key : properties.stringPropertyNames()) {
			if (properties.getProperty(key).isEmpty()) continue;
			sb.append(sb.length() > 0 ? "|" : "").append(key).append('=').append(properties.getProperty(key));
		}
		return sb.toString();
	}
}
