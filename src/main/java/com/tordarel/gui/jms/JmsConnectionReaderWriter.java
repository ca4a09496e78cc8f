/*
 * Converts between a connection's XML element and a JmsConnectionModel. read turns the element's
 * attributes into Properties and builds the model either from a referenced config file URL or from
 * the inline properties, while write hands serialization to the model itself.
 */
package com.tordarel.gui.jms;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.connection.ConnectionReaderWriter;

import java.util.Properties;

import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class JmsConnectionReaderWriter implements ConnectionReaderWriter {

    @Override
    public Connection read(Element connElement) {
        ComponentXMLAttributes attrs = new ComponentXMLAttributes(connElement);
        Properties properties = attrs.attributes2Properties(null);
        String id = properties.getProperty("id");
        // The id is checked before either constructor receives it.
        Assert.notNull(id, "connection id is null");
        String fileURL = properties.getProperty(JmsConnectionModel.FILE_URL_PROPERTY);
        // With a file URL, only the id and the URL go to the model. Otherwise every attribute, id
        // included, is passed inline.
        if (fileURL != null) {
            return new JmsConnectionModel(id, fileURL);
        } else {
            return new JmsConnectionModel(id, properties, null);
        }
    }

    @Override
    public Connection read(Element connElement, ETLGraph graph) {
        // The graph argument is ignored, so both overloads build the same model.
        return read(connElement);
    }

    @Override
    public void write(Connection conn, Element connElement) {
        // Connections of any other type are skipped silently, leaving the element untouched.
        if (!(conn instanceof JmsConnectionModel)) {
            return;
        }
        JmsConnectionModel jmsConn = (JmsConnectionModel) conn;
        jmsConn.write(connElement);
    }

}
