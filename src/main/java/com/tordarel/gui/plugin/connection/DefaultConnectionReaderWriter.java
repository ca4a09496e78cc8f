/*
 * Reads and writes connection XML for types with no registered plugin by copying element
 * attributes into an UnknownConnection and back again. The graph argument is not used.
 */
package com.tordarel.gui.plugin.connection;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.UnknownConnection;

import java.util.Map;
import java.util.Properties;

import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * Default connection reader/writer
 * 
 */
public class DefaultConnectionReaderWriter implements ConnectionReaderWriter {

	/**
	 * Reads a <code>Connection</code> from the specified <code>Element</code>.
	 */
	@Override
	public Connection read(Element connElement) {
		// All of the element's attributes become properties, so attributes this reader does not
		// know are kept for writing back.
		ComponentXMLAttributes attrs = new ComponentXMLAttributes(connElement);
		Properties properties = attrs.attributes2Properties(null);
		// An element without an "id" attribute gives a null id.
		String id = properties.getProperty("id");
		
		return new UnknownConnection(id, properties);
	}
	
	/**
	 * Reads a <code>Connection</code> from the specified <code>Element</code>;
	 * the graph is ignored.
	 */
	@Override
	public Connection read(Element connElement, ETLGraph graph) {
		return read(connElement);
	}
	
	/**
	 * Writes a <code>Connection</code> into the specified <code>Element</code>.
	 */
	@Override
	public void write(Connection conn, Element connElement) {
		// Other connection kinds are skipped silently, leaving the element unchanged.
		if (! (conn instanceof UnknownConnection)) {
			return;
		}
		
		UnknownConnection unknownConnection = (UnknownConnection) conn;
		Properties properties = unknownConnection.getPropertiesAsProperties();
		// Each stored property is written back as an attribute of the same name, reproducing the
		// attributes that read collected.
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			connElement.setAttribute((String) entry.getKey(),
					(String) entry.getValue());
		}
	}

}
