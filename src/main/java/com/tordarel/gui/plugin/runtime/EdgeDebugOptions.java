/*
 * Parameters for one edge-debug read: the edge, a start record number, a maximum record count and
 * an optional filter expression, all fixed at construction. Only the data location can change, and
 * it starts null; EdgeDebugSimulation casts it to DebugConnector, so it must be set before the
 * simulation runs.
 */
package com.tordarel.gui.plugin.runtime;

import com.tordarel.gui.ConnectorItem;
import com.tordarel.gui.model.Connector;

public class EdgeDebugOptions {
	
	private final Connector edge;
	
	private ConnectorItem dataLocation;

	private final int startRecord;
	
	private final int recordCount;
	
	private final String filterExpression;
	
	public EdgeDebugOptions(Connector edge, int startRecord, int recordCount, String filterExpression) {
		this.edge = edge;
		this.startRecord = startRecord;
		this.recordCount = recordCount;
		this.filterExpression = filterExpression;
	}

	public ConnectorItem getDataLocation() {
		return dataLocation;
	}

	public void setDataLocation(ConnectorItem dataLocation) {
		this.dataLocation = dataLocation;
	}

	public int getStartRecord() {
		return startRecord;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public Connector getEdge() {
		return edge;
	}
	
}
