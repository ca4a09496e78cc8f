/*
 * Moves a graph's generic properties between the attributes of its XML element and the model,
 * using PropertyXmlHelper.
 */
package com.tordarel.gui.model.builder;

import com.tordarel.gui.model.ETLGraph;

import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class GraphBuilder {

	private static final String RULER_VISIBLE_ATTRIBUTE = "guiRulerVisible";
	private static final String GRID_ATTRIBUTE = "guiGrid";
	private static final String SNAP_TO_GEOMETRY_ATTRIBUTE = "guiSnap2Geometry";
	private static final String ZOOM_ATTRIBUTE = "guiZoom";
	private static final String ROUTER_ATTRIBUTE = "guiRouter";
	
	/**
	 * Empty, so collectProperties excludes nothing when writing, and every graph property with a
	 * non-empty value becomes an attribute.
	 */
	private static final String[] GRAPH_ATTRIBUTES = new String[] {
	};
	
    public static void readGraph(ETLGraph graph, Element graphElement) {
        ComponentXMLAttributes graphAttributes = new ComponentXMLAttributes(graphElement);
        // Names with no property descriptor on the graph get a string-typed descriptor inside
        // applyProperties, so their values are converted as strings.
        PropertyXmlHelper.applyProperties(graph, graphAttributes.attributes2Properties(GRAPH_ATTRIBUTES));
    }

    public static void writeGraph(ETLGraph graph, Element graphElement) {
        PropertyXmlHelper.writeAttributes(PropertyXmlHelper.collectProperties(graph, GRAPH_ATTRIBUTES), graphElement);
    }

}
