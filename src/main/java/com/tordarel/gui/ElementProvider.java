/*
 * Lists the element classes and names it offers, builds elements for a graph from a string
 * attribute (noting whether the target is a subgraph), reports the name and types of an existing
 * element, and converts values.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

/**
 * Provides custom elements to be created in a graph.
 */
public interface ElementProvider {
	public Class<? extends ElementBase>[] getElementClasses();
	public java.lang.String[] getElementNames();
	public ElementBase[] createElements(ETLGraph graph, ExString attribute, boolean subgraph);
	public java.lang.String getElementName(ElementBase element);
	public java.lang.String[] getElementTypes(ElementBase element);
	public java.lang.Object convertValue(java.lang.Object value);
}
