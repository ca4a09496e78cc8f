/*
 * Abstract holder of a graph connector; subclasses supply its display label and whether it may be
 * removed.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.Connector;

/**
 * Holds a connector of a graph.
 */
public abstract class ConnectorItem {
	
	protected Connector connector;
	protected ConnectorItem(Connector connector) {
		this.connector = connector;
	}
	
	public Connector getConnector() {
		return connector;
	}

	abstract public String getLabel();
	
	abstract public boolean isRemovable();
}
