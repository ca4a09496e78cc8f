// Stand-in for the maker's commons AnnotatedProperties: properties that carry a separate map of annotations (e.g. a lock).
package com.tordarel.commons.properties;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class AnnotatedProperties extends Properties {
	private static final long serialVersionUID = 1L;
	private final Map<String, String> annotations = new LinkedHashMap<String, String>();

	public Map<String, String> getAnnotations() {
		return annotations;
	}

	public String getAnnotation(String name) {
		return annotations.get(name);
	}

	public void setAnnotation(String name, String value) {
		annotations.put(name, value);
	}

	public boolean containsAnnotation(String name) {
		return annotations.containsKey(name);
	}
}
