// Stand-in for the engine's TransformationGraphXMLReaderWriter: reads a graph's XML: only its id and name are taken; building a runnable graph is the engine's work and is not present.
package org.aldetec.graph;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransformationGraphXMLReaderWriter {
	private final GraphRuntimeContext runtimeContext;

	public TransformationGraphXMLReaderWriter(GraphRuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}
	private static Document parse(InputStream in) throws XMLConfigurationException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new XMLConfigurationException("Cannot read graph XML", e);
		}
	}
	public String readId(InputStream in) throws XMLConfigurationException {
		return parse(in).getDocumentElement().getAttribute("id");
	}
	public TransformationGraph read(Document document) throws XMLConfigurationException {
		Element root = document.getDocumentElement();
		TransformationGraph graph = new TransformationGraph();
		graph.setId(root.getAttribute("id"));
		graph.setName(root.getAttribute("name"));
		if (runtimeContext != null) graph.setInitialRuntimeContext(runtimeContext);
		return graph;
	}
	public static TransformationGraph loadGraph(InputStream in, GraphRuntimeContext runtimeContext) throws XMLConfigurationException {
		return new TransformationGraphXMLReaderWriter(runtimeContext).read(parse(in));
	}
}
