package com.tordarel.gui.model;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/** Job 33: a graph holding a shared lookup table and one of an unknown type opens; each keeps its properties. */
public class ExternalLookupTableWorkbenchTest {

	@Test
	public void graphWithSharedAndUnknownLookupsOpens() throws Exception {
		IProject p = project("sharedlookup");
		file(p, "lookup/shared.cfg", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<LookupTable id=\"LKP1\" type=\"simpleLookup\" name=\"shared\" metadata=\"Metadata0\" key=\"name\"/>\n");
		ETLGraph graph = openGraph(file(p, "graph/shared.grf", GRAPH.replace("</Global>",
				"<LookupTable id=\"LKP1\" type=\"sharedLookup\" lookupConfig=\"lookup/shared.cfg\"/>\n"
				+ "<LookupTable id=\"LKP2\" type=\"otherLookup\" table=\"t1\"/>\n</Global>"))).getModel();
		LookupTable shared = graph.getLookupTable("LKP1");
		assertTrue(shared instanceof ExternalLookupTable);
		assertEquals("lookup/shared.cfg", shared.getPropertyValue("lookupConfig").toString());
		assertEquals("shared", shared.getPropertyValue("name").toString()); // read from the config file
		LookupTable unknown = graph.getLookupTable("LKP2");
		assertTrue(unknown instanceof MissingLookupTable);
		assertEquals("t1", unknown.getPropertyValue("table").toString());
	}
}
