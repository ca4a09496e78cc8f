package com.tordarel.gui.plugin.connection;

import com.tordarel.gui.model.Connection;

/**
 * The source of a connection ({@link Connection}) that can be used within a graph
 */
public interface ConnectionSource {
    
    /**
     * @return A connection instance, <code>null</code> if no connection instance was created
     */
	public Connection getConnection();
	
	/**
	 * @return An array of connection instances
	 */
	public Connection[] getConnections();
	
}
