/*
 * Reads and writes a connector's XML attributes. Bendpoints are stored as one string of x:y pairs
 * joined by |. The three optional locks are stored as firstY|secondY|X, with the word null for an
 * unset lock. Metadata is stored as an id that is resolved through the graph. Other properties
 * pass through PropertyXmlHelper. Parsing skips malformed input instead of failing.
 */
package com.tordarel.gui.model.builder;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.geometry.Point;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class ConnectorBuilder {

	private static final String ID_ATTRIBUTE = "id";
	private static final String FROM_NODE_ATTRIBUTE = "fromNode";
	private static final String TO_NODE_ATTRIBUTE = "toNode";
	private static final String METADATA_ATTRIBUTE = "metadata";
	private static final String BENDPOINTS_ATTRIBUTE = "guiBendpoints";
	private static final String LOCKS_ATTRIBUTE = "guiLocks";
	
	/**
	 * Passed as the exclude list to collectProperties, so these names never reach the generic
	 * attribute write; bendpoints are written separately below.
	 */
	private static final String[] CONNECTOR_ATTRIBUTES = {
		ID_ATTRIBUTE,
		FROM_NODE_ATTRIBUTE,
		TO_NODE_ATTRIBUTE,
		BENDPOINTS_ATTRIBUTE,
		Connector.ENABLED_PROPERTY
	};
	
	/**
	 * Bendpoints and locks use the same | separator, but they live in separate attributes, so they
	 * never clash.
	 */
	private static final String BENDPOINT_SEPARATOR = "|";
	private static final String COORDINATE_SEPARATOR = ":";
	private static final String LOCK_SEPARATOR = "|";

    public static void readConnector(ETLGraph graph, Connector conn, Element connectorElement) {
        ComponentXMLAttributes connAttributes = new ComponentXMLAttributes(connectorElement);
        
        conn.setBendpoints(parseBendpoints(connAttributes.getString(BENDPOINTS_ATTRIBUTE, "")));
        // With no lock attribute, the default null|null|null gives three tokens and sets all three
        // locks to null.
        parseLocks(connAttributes.getString(LOCKS_ATTRIBUTE, "null" + LOCK_SEPARATOR + "null" + LOCK_SEPARATOR + "null"), conn);

        // Metadata is optional: without the attribute, the connector's metadata is left as it was.
        String metaId = connAttributes.getString(METADATA_ATTRIBUTE, null);
        if (metaId != null)
            conn.setMetadata(graph.getMetadata(metaId));
        
        PropertyXmlHelper.applyProperties(conn, connAttributes.attributes2Properties(CONNECTOR_ATTRIBUTES));
    }

	public static void writeConnector(Connector conn, Element connectorElement) {
        PropertyXmlHelper.writeAttributes(PropertyXmlHelper.collectProperties(conn, CONNECTOR_ATTRIBUTES), connectorElement);

		// Always written, as an empty string when there are no bendpoints; reading that gives an
		// empty list.
		connectorElement.setAttribute(BENDPOINTS_ATTRIBUTE, formatBendpoints(conn));
		
		// An unlocked connector gets no lock attribute and reads back through the null|null|null
		// default.
		if (conn.hasFirstYLock() || conn.hasSecondYLock() || conn.hasXLock())
	        connectorElement.setAttribute(LOCKS_ATTRIBUTE, formatLocks(conn));
	}
	
    private static ArrayList parseBendpoints(String s) {
        ArrayList ret = new ArrayList();
        // StringTokenizer drops empty tokens, so doubled, leading or trailing | separators add
        // nothing. Example: "10:20|30:40" yields (10,20) and (30,40).
        StringTokenizer tok = new StringTokenizer(s, BENDPOINT_SEPARATOR);
        while (tok.hasMoreTokens()) {
            // A missing or non-numeric coordinate throws, and only that bendpoint is dropped;
            // "1:2:3" keeps the first two numbers.
            try {
                StringTokenizer tok2 = new StringTokenizer(tok.nextToken(), COORDINATE_SEPARATOR);
        		Point p1 = new Point(Integer.parseInt(tok2.nextToken()), Integer.parseInt(tok2.nextToken()));
        		AbsoluteBendpoint p = new AbsoluteBendpoint(p1);
                ret.add(p);
            }
            catch (Exception e) {
                // ignore the bendpoint that cannot be parsed
            }
        }
        return ret;
    }

    private static String formatBendpoints(Connector conn) {
        StringBuffer sb = new StringBuffer();
        int bendCnt = conn.getBendpointsCount();
        for (int i = 0; i < bendCnt; i++) {
            AbsoluteBendpoint p = (AbsoluteBendpoint)conn.getBendpoints(i);
            // The separator goes before every pair but the first, so a single bendpoint at (5,7)
            // gives "5:7".
            if (sb.length() > 0) sb.append(BENDPOINT_SEPARATOR);
            sb.append(p.x).append(COORDINATE_SEPARATOR).append(p.y);
        }
        return sb.toString();
    }

    private static void parseLocks(String s, Connector conn) {

        StringTokenizer tok = new StringTokenizer(s, LOCK_SEPARATOR);
        // Any other token count leaves all three locks untouched, for example "5|null".
        if (tok.countTokens() == 3) {
            // The literal null is matched case-insensitively and clears a lock. A parse failure
            // stops at that token, so with "3|x|4" the first lock becomes 3 and the later two stay
            // unchanged.
            try {
                String first = tok.nextToken();
                if (first.equalsIgnoreCase("null")) {
                    conn.setFirstYLock(null);
                }
                else {
                    conn.setFirstYLock(Integer.parseInt(first));
                }
                
                String second = tok.nextToken();
                if (second.equalsIgnoreCase("null")) {
                    conn.setSecondYLock(null);
                }
                else {
                    conn.setSecondYLock(Integer.parseInt(second));
                }
                
                String third = tok.nextToken();
                if (third.equalsIgnoreCase("null")) {
                    conn.setXLock(null);
                }
                else {
                    conn.setXLock(Integer.parseInt(third));
                }
            }
            catch (Exception e) {
                // ignore locks that cannot be parsed
            }
        }
    }

    /**
     * Mirrors parseLocks: a first Y lock of 12, no second lock and an X lock of 40 give
     * "12|null|40".
     */
    private static String formatLocks(Connector conn) {
        StringBuffer sb = new StringBuffer();
        
        if (conn.hasFirstYLock())
            sb.append(conn.getFirstYLock()).append(LOCK_SEPARATOR);
        else
            sb.append("null").append(LOCK_SEPARATOR);

        if (conn.hasSecondYLock())
            sb.append(conn.getSecondYLock()).append(LOCK_SEPARATOR);
        else
            sb.append("null").append(LOCK_SEPARATOR);

        if (conn.hasXLock())
            sb.append(conn.getXLock());
        else
            sb.append("null");
        
        return sb.toString();
    }

}
