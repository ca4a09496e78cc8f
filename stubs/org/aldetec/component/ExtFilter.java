// Stand-in for the engine's ExtFilter: the filter component; its filter comes from RecordFilterFactory.
package org.aldetec.component;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.Node;

public class ExtFilter extends Node {
	private String filterExpression;
	private RecordFilter recordFilter;

	public ExtFilter(String id) { super(id); }
	public void setFilterExpression(String filterExpression) { this.filterExpression = filterExpression; }
	public RecordFilter getRecordFilter() { return recordFilter; }
	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		// Here createFilter always throws, so init never sets recordFilter, unlike the engine,
		// whose factory builds the filter.
		recordFilter = RecordFilterFactory.createFilter(filterExpression, getInputPort(0).getMetadata(), getGraph(), getId(), null);
	}
	public String getType() { return "EXT_FILTER"; }
}
