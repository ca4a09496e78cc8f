package com.tordarel.gui.plugin.connection;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;

import org.w3c.dom.Element;

/**
 * Connection reader and writer
 * 
 */
public interface ConnectionReaderWriter {

	/**
	 * Reads a <code>Connection</code> from the specified <code>Element</code>.
	 * @param connElement
	 */
	public Connection read(Element connElement);
	
	/**
	 * Reads a <code>Connection</code> from the specified <code>Element</code>
	 * in the context of the specified graph.
	 * @param connElement
	 * @param graph context for parsing connections
	 */
	public Connection read(Element connElement, ETLGraph graph);
	
	/**
	 * Writes a <code>Connection</code> into the specified <code>Element</code>.
	 * @param conn
	 * @param connElement
	 */
	public void write(Connection conn, Element connElement);
    
}
