package com.tordarel.gui.model.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tordarel.gui.model.ETLGraph;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DictionaryTypesWorkbenchTest {

	private static final String GRF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Graph id=\"g\" name=\"g\"><Global><Dictionary>"
			+ "<Entry name=\"count\" type=\"integer\" input=\"true\" output=\"false\" dictval.value=\"5\"/>"
			+ "<Entry name=\"names\" type=\"list\" contentType=\"string\" input=\"false\" output=\"true\"/>"
			+ "</Dictionary></Global><Phase number=\"0\"/></Graph>";

	/** A graph's integer and list dictionary entries keep their types when it is opened and saved again. */
	@Test
	public void dictionaryEntriesKeepTheirTypesThroughLoadAndSave() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document in = factory.newDocumentBuilder().parse(new ByteArrayInputStream(GRF.getBytes("UTF-8")));
		ETLGraph graph = new ETLGraph("g", null);
		new ETLGraphBuilder().build(in, graph, false);
		assertEquals("integer", graph.getDictionary().get(0).getType());
		assertEquals("list", graph.getDictionary().get(1).getType());

		Document out = factory.newDocumentBuilder().newDocument();
		new ETLGraphBuilder().write(graph, out);
		NodeList entries = out.getElementsByTagName("Entry");
		assertEquals("integer", ((Element) entries.item(0)).getAttribute("type"));
		assertEquals("list", ((Element) entries.item(1)).getAttribute("type"));
		assertEquals("string", ((Element) entries.item(1)).getAttribute("contentType"));
	}

	/** An entry without contentType, input or output gets the defaults, not the values of the entry read before it. */
	@Test
	public void entryWithoutAttributesTakesNothingFromThePreviousEntry() throws Exception {
		Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				GRF.replace("</Dictionary>", "<Entry name=\"plain\" type=\"string\"/></Dictionary>").getBytes("UTF-8")));
		ETLGraph graph = new ETLGraph("g", null);
		new ETLGraphBuilder().build(in, graph, false);
		assertEquals("", graph.getDictionary().get(2).getContent());
		assertFalse(graph.getDictionary().get(2).getOutput());
	}
}
