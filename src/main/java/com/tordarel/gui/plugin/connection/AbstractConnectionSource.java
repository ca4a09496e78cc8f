/*
 * Defines each ConnectionSource accessor through the other: the single connection is the first
 * array entry, and the array wraps the single connection, or is empty when it is null.
 */
package com.tordarel.gui.plugin.connection;

import com.tordarel.gui.model.Connection;

public abstract class AbstractConnectionSource implements ConnectionSource {
    
    @Override
    public Connection getConnection() {
        Connection[] connections = getConnections();
        if (connections.length > 0) {
            return connections[0];
        }
        
        return null;
    }
    
    @Override
    public Connection[] getConnections() {
        Connection result = getConnection();
        if (result != null) {
            return new Connection[] { result };
        } else {
            return new Connection[] {};
        }
    }
    
}
