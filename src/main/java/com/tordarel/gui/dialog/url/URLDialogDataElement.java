/*
 * Wraps one URL string and lazily derives its resolved and parameter-inferred forms, caching each
 * on first request. The graph and the useParameters flag are static, shared by all elements and
 * set by URLDialog before elements are built; values cached earlier are not recomputed when either
 * changes. Each element also carries an optional exception handler and a property map.
 */
package com.tordarel.gui.dialog.url;

import com.tordarel.gui.model.ETLGraph;

import java.util.HashMap;
import java.util.Map;

public class URLDialogDataElement {

	private static ETLGraph graph;
	private static boolean useParameters = true;
	
	private String urlData;
	private String urlDataResolved;
	private String urlDataInferred;

	private URLDialogExceptionHandler exceptionHandler;
	private Map<String, Object> properties;

	public URLDialogDataElement(String urlData) {
		this.urlData = urlData;
	}

	public static final void setGraph(ETLGraph etlGraph) {
		graph = etlGraph;
	}
	
	public static final ETLGraph getGraph() {
		return graph;
	}
	
	public static final boolean getUseParameters() {
		return useParameters;
	}
	
	public static final void setUseParameters(boolean useParameters) {
		URLDialogDataElement.useParameters = useParameters;
	}
	
	public String getURLDataOriginal() {
		return urlData;
	}
	
	public String getURLDataResolved() {
		if (urlDataResolved == null) {
			urlDataResolved = URLStringUtils.resolveRef(graph, urlData);
		}
		
		return urlDataResolved;
	}

	public String getURLDataInfered() {
		// With parameters turned off, the inferred form is simply the resolved form.
		if (!useParameters) {
			return getURLDataResolved();
		}
		
		if (urlDataInferred == null) {
			urlDataInferred = URLStringUtils.inferParameters(graph, urlData);
		}
		
		return urlDataInferred;
	}
	
	public final void setURLDialogExceptionHandler(URLDialogExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
	
	public final URLDialogExceptionHandler getURLDialogExceptionHandler() {
		return exceptionHandler;
	}

	public final void putPropertyEntry(String key, Object value) {
		// The map is created on the first put; reads before that return null.
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		
		properties.put(key, value);
	}
	
	public final Object getPropertyValue(String key) {
		if (properties == null) {
			return null;
		} else {
			return properties.get(key);
		}
	}
	
	@Override
	public String toString() {
		return getURLDataOriginal();
	}
	
}
