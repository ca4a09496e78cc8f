// Stand-in for the engine's TypedProperties: properties whose values have the graph's parameter references resolved.
package org.aldetec.util.primitive;

import java.util.Properties;

import org.aldetec.graph.TransformationGraph;
import org.aldetec.util.property.PropertyRefResolver;

public class TypedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public TypedProperties() {
	}

	public TypedProperties(Properties properties, TransformationGraph graph) {
		putAll(properties);
		if (graph != null) new PropertyRefResolver(graph.getGraphProperties()).resolveAll(this);
	}
}
