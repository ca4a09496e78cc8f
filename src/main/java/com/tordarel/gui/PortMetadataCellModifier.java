package com.tordarel.gui;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.Item;

/**
 * Cell modifier of the metadata column of a ports table: the value is the metadata id (ExString) of a port row,
 * a change assigns the graph metadata of that id to the port.
 */
public abstract class PortMetadataCellModifier implements ICellModifier {

	private final ETLGraph graph;

	public PortMetadataCellModifier(ETLGraph graph) {
		this.graph = graph;
	}

	/**
	 * Called after metadata was assigned to the port.
	 */
	protected abstract void portUpdated(OutputPortConnector port);

	/**
	 * Only port rows are editable; the column property is not checked.
	 */
	public boolean canModify(Object element, String property) {
		return element instanceof OutputPortConnector;
	}

	public Object getValue(Object element, String property) {
		GraphMetadata metadata = ((OutputPortConnector) element).getMetadata();
		// A port without metadata yields an ExString holding null.
		return new ExString(metadata != null ? metadata.getId() : null);
	}

	public void modify(Object element, String property, Object value) {
		// JFace may pass the table Item here rather than the row element, so it is unwrapped
		// first.
		Object data = element instanceof Item ? ((Item) element).getData() : element;
		if (data instanceof OutputPortConnector && value instanceof ExString) {
			ExString id = (ExString) value;
			OutputPortConnector port = (OutputPortConnector) data;
			// A null id removes the port's metadata.
			port.setMetadata(id.isNull() ? null : graph.getMetadata(id.toString()));
			// Called after every accepted change, even when the id did not change.
			portUpdated(port);
		}
	}
}
