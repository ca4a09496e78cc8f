// Stand-in for the engine's SerializedDictionaryValue: a dictionary value given to a run, stored as "key:type:name=value#name=value".
package org.aldetec.graph.dictionary;

import java.util.Properties;

public class SerializedDictionaryValue {
	private String key;
	private final String type;
	private final Properties properties;

	public SerializedDictionaryValue(String key, String type, Properties properties) {
		this.key = key;
		this.type = type;
		this.properties = properties;
	}
	public static SerializedDictionaryValue fromString(String s) {
		String[] parts = s.split(":", 3);
		Properties props = new Properties();
		if (parts.length > 2 && !parts[2].isEmpty()) {
			for (String pair : parts[2].split("#")) {
				String[] kv = pair.split("=", 2);
				props.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		return new SerializedDictionaryValue(parts[0], parts.length > 1 ? parts[1] : null, props);
	}
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getType() { return type; }
	public Properties getProperties() { return properties; }
}
