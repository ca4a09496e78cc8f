/*
 * Converts connection elements between XML and the model. Reading returns the element's attributes
 * as properties, picked through a list that names only the id. Writing copies every connection
 * property of a database connection onto the element as attributes.
 */
package com.tordarel.gui.model.builder;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;

import java.util.Iterator;
import java.util.Properties;

import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class ConnectionBuilder {

	private static final String ID_ATTRIBUTE = "id";
	private static final String[] CONNECTION_ATTRIBUTES = {
		ID_ATTRIBUTE
	};
	
    public static Properties readConnection(ETLGraph graph, Element connElement) {
        ComponentXMLAttributes connAttributes = new ComponentXMLAttributes(connElement);

        return connAttributes.attributes2Properties(CONNECTION_ATTRIBUTES);
    }

    public static void writeConnection(Connection conn, Element connElement) {
       Properties cdata = null;
       try {
         // The cast sits inside the try, so a connection that is not a DBConnection is handed to
         // Assert.fail, as is any failure of getConnectionProperties.
         cdata = ((DBConnection) conn).getConnectionProperties(false, false);
       } catch (Exception e) {
            Assert.fail(e);
       }

       // Each property becomes one attribute named by its key, and setAttribute overwrites an
       // attribute that already has that name.
       for (Iterator it = cdata.keySet().iterator(); it.hasNext();) {
         String key = (String) it.next();
         String value = cdata.getProperty(key);
         connElement.setAttribute(key, value);
       }
    }
}
