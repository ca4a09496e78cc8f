package com.tordarel.gui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The XML reader's mapping as the tree mapping editor writes it. */
public class XmlReaderMappingTest {

	@Test
	public void elementWithoutChildrenKeepsItsFieldMappings() {
		XMLNodeModel item = new XMLNodeModel("item");
		item.getInputFieldMap().put(new FieldModel("id", true), "orderId");
		String xml = item.toXml(0, false, false);
		// An element with no child elements must still write its field mapping pair and close the
		// Mapping element.
		assertTrue(xml, xml.contains("<FieldMapping inputField=\"id\" outputField=\"orderId\" />"));
		assertTrue(xml, xml.contains("</Mapping>"));
	}
}
