package com.tordarel.gui.model;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

import com.tordarel.gui.editors.MultiPageGraphEditor;

/** A graph holding a connection of a type no plug-in handles opens and keeps it when written. */
public class UnknownConnectionWorkbenchTest {

	@Test
	public void graphOpensAndKeepsTheConnection() throws Exception {
		IProject p = project("unknownconn");
		MultiPageGraphEditor editor = openGraph(file(p, "graph/mq.grf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Graph id=\"g\" name=\"g\">\n<Global>\n<Connection id=\"MQ0\" type=\"MQSERIES\" host=\"localhost\" queueManager=\"QM1\"/>\n"
				+ "</Global>\n<Phase number=\"0\">\n</Phase>\n</Graph>\n"));
		Connection c = editor.getModel().getConnection("MQ0");
		assertEquals("MQSERIES", c.getType());
		assertEquals("QM1", c.getPropertyValue("queueManager").toString());
		assertEquals("QM1", c.createCopy().getPropertyValue("queueManager").toString());
		String xml = GraphModelProvider.storeModel(editor.getModel());
		assertTrue(xml, xml.matches("(?s).*<Connection [^>]*queueManager=\"QM1\".*"));
		assertTrue(xml, xml.matches("(?s).*<Connection [^>]*type=\"MQSERIES\".*"));
	}
}
