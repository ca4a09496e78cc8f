/*
 * Converts between graph XML elements and Hadoop connection models. read turns the element's
 * attributes into Properties and chooses the model type from them. write hands the element to the
 * connection's own write method.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.connection.ConnectionReaderWriter;

import java.util.Properties;

import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class HadoopConnectionReaderWriter implements ConnectionReaderWriter {

	/** {@inheritDoc} */
	@Override
	public Connection read(Element xmlElement) {
		// Reads without a graph, so the connection's graph stays null.
		return this.read(xmlElement, null);
	}
	
	/** {@inheritDoc} */
    @Override
    public Connection read(Element xmlElement, ETLGraph graph) {
    	final Properties properties = new ComponentXMLAttributes(xmlElement).attributes2Properties(null);
    	final String id = properties.getProperty("id");
    	// The id attribute is required; reading fails if it is missing.
    	Assert.notNull(id, "connection id is null");
    	
        final String fileUrl = properties.getProperty(ExternalHadoopConnection.FILE_URL_PROPERTY);
    	
        HadoopConnectionModel connection;
        // A file URL attribute marks an external connection; it gets only its id, graph and URL
        // here, and its other values come later from loadFromFile.
        if (fileUrl != null) {
        	ExternalHadoopConnection external = new ExternalHadoopConnection(id);
        	external.setGraph(graph);
        	external.setFileURL(new ExString(fileUrl));
        	connection = external;
        } else {
        	// Without a file URL, every attribute from the element goes to the managed connection.
        	connection = new ManagedHadoopConnection(id, properties);
        	connection.setGraph(graph);
        }
        
        return connection;
    }

	/** {@inheritDoc} */
	@Override
	public void write(Connection connection, Element element) {
    	// Connections that are not Hadoop models are skipped silently, and the element is left
    	// unchanged.
    	if (!(connection instanceof HadoopConnectionModel)) {
    		return;
    	}
		
		((HadoopConnectionModel) connection).write(element);
	}
}
