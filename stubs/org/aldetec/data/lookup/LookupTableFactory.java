// Stand-in for the engine's LookupTableFactory. No engine is present: the tables it makes keep their id and
// settings, and initialising one fails plainly.
package org.aldetec.data.lookup;

import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.aldetec.data.DataRecord;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.util.primitive.TypedProperties;
import org.w3c.dom.Element;

public class LookupTableFactory {

	public static LookupTable createLookupTable(TransformationGraph graph, Element element) {
		return createLookupTable(graph, element.getAttribute("type"), element);
	}

	public static LookupTable createLookupTable(TransformationGraph graph, String type, Element element) {
		Properties p = new Properties();
		for (int i = 0; i < element.getAttributes().getLength(); i++) p.setProperty(element.getAttributes().item(i).getNodeName(), element.getAttributes().item(i).getNodeValue());
		p.setProperty("type", type);
		return new Table(graph, p);
	}

	public static LookupTable createLookupTable(TypedProperties properties) {
		return new Table(null, properties);
	}

	private static class Table implements LookupTable {
		private final Properties properties;
		private TransformationGraph graph;

		Table(TransformationGraph graph, Properties properties) {
			this.graph = graph;
			this.properties = properties;
		}

		public String getId() { return properties.getProperty("id"); }
		public TransformationGraph getGraph() { return graph; }
		public void setGraph(TransformationGraph graph) { this.graph = graph; }

		public void init() throws ComponentNotReadyException {
			throw new ComponentNotReadyException("No engine is present: lookup table " + properties.getProperty("id") + " (" + properties.getProperty("type") + ") can't be read.");
		}

		public Iterator<DataRecord> iterator() {
			return Collections.emptyIterator();
		}
	}
}
